/*
 * Maps layout resource ids and view tags to generated data-binding classes for a single layout,
 * the calculator screen. layoutIds turns a resource id into a small local index. getDataBinder
 * switches on that index and checks the root view's tag before it builds the binding. getLayoutId
 * goes the other way, from tag to resource id, and the base adapters mapper is returned as the
 * only dependency.
 */
package com.evnemex;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evnemex.calculator.databinding.CalculatorBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Maps a resource id to a local index. SparseIntArray.get returns 0 for an unknown id, which
     * is why callers test for a value above 0.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(1);

    static {
        layoutIds.put(com.evnemex.secret.calculator.R.layout.activity_calculator, 1);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  1: {
                    // The tag must equal this exact string. Any other non-null tag throws
                    // IllegalArgumentException instead of returning null.
                    if ("layout/activity_calculator_0".equals(tag)) {
                        return new CalculatorBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_calculator is invalid. Received: " + tag);
                }
            }
        }
        // Reached for any layout id not in layoutIds, so null means this mapper does not handle
        // that layout.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // Does the reverse of getDataBinder's lookup: only the one known tag yields the layout id,
        // and anything else yields 0.
        return "layout/activity_calculator_0".equals(tag) ? com.evnemex.secret.calculator.R.layout.activity_calculator : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // 0 is the id of all properties, 1 the layout's viewModel variable
        switch (localId) {
            case 0:
                return "_all";
            case 1:
                return "viewModel";
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
        if(view == null || view.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
