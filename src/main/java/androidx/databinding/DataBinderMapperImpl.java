package androidx.databinding;

/**
 * The mapper that DataBindingUtil looks up by this name, which the data binding compiler would write:
 * it joins the app's mapper (and through it the library adapters' mapper).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /**
     * Created by name through a constructor with no arguments, so its signature must stay as it
     * is.
     */
    DataBinderMapperImpl() {
        addMapper(new com.evnemex.DataBinderMapperImpl());
    }
}
