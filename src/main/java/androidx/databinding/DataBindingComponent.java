package androidx.databinding;

/**
 * The binding component type that the data binding compiler would write; this app's layouts use no
 * binding adapters of their own, so it has no members.
 */
public interface DataBindingComponent {
}
