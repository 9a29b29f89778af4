/*
 * Wires the calculator layout to a CalculatorViewModel. Twenty key views get click listeners that
 * all route back to one onClick with an integer id, and three TextViews are refreshed from the
 * view model. Construction resolves 25 views from the layout into an array indexed by slot, clears
 * their tags and builds the listeners. It then calls invalidateAll to schedule the first
 * executeBindings. The LiveData callbacks (slots 0 and 1) and setViewModel OR bits into
 * mDirtyFlags under the instance lock, and executeBindings takes and clears those bits in one step
 * before updating only the views whose bits are set.
 */
package com.evnemex.calculator.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.evnemex.secret.calculator.CalculatorViewModel;
import com.evnemex.secret.calculator.R;

/**
 * Binds the calculator layout. Every key shares one click handler, which is selected by an integer
 * id, and three TextViews follow the view model's state. Dirty bits used here: 1 and 2 are set by
 * the LiveData change callbacks, 4 by setViewModel, and 8 by invalidateAll.
 */
public class CalculatorBindingImpl extends CalculatorBinding implements com.evnemex.binding.callback.CalculatorClickListener.CalculatorClickHandler {

    /**
     * Null because the layout includes no other binding layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the view ids of views that carry no binding expression to their slots, so mapBindings
     * puts the two guidelines at indices 23 and 24 of the bindings array.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.operation_steps_area_divider, 23);
        sViewsWithIds.put(R.id.operation_result_dividing_guideline, 24);
    }

    /**
     * Kept as fields so the same listener instances are reattached whenever a full rebind runs.
     */
    private final View.OnClickListener threeClickListener;
    private final View.OnClickListener sixClickListener;
    private final View.OnClickListener plusMinusClickListener;
    private final View.OnClickListener eightClickListener;
    private final View.OnClickListener backspaceClickListener;
    private final View.OnClickListener minusClickListener;
    private final View.OnClickListener plusClickListener;
    private final View.OnClickListener fourClickListener;
    private final View.OnClickListener sevenClickListener;
    private final View.OnClickListener clearClickListener;
    private final View.OnClickListener zeroClickListener;
    private final View.OnClickListener oneClickListener;
    private final View.OnClickListener multiplyClickListener;
    private final View.OnClickListener divideClickListener;
    private final View.OnClickListener equalsClickListener;
    private final View.OnClickListener twoClickListener;
    private final View.OnClickListener fiveClickListener;
    private final View.OnClickListener decimalClickListener;
    private final View.OnClickListener nineClickListener;
    private final View.OnClickListener percentClickListener;
    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * Starts with every bit set, so a check made before the constructor finishes reports pending
     * bindings. invalidateAll then overwrites the value with 8.
     */
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the root view once and returns a 25-slot array, where slot 0 is the root
     * layout and slots 1 to 24 are the views handed to the superclass.
     */
    public CalculatorBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 25, sIncludes, sViewsWithIds));
    }

    /**
     * The literal 2 is the number of observed LiveData slots, matching the two ids used with
     * updateLiveDataRegistration and onFieldChange.
     */
    private CalculatorBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
                , (android.widget.TextView) bindings[3]
                , (android.widget.RelativeLayout) bindings[4]
                , (android.widget.TextView) bindings[20]
                , (android.widget.TextView) bindings[6]
                , (android.widget.TextView) bindings[8]
                , (android.widget.TextView) bindings[22]
                , (android.widget.TextView) bindings[12]
                , (android.widget.TextView) bindings[11]
                , (android.widget.TextView) bindings[18]
                , (android.widget.TextView) bindings[10]
                , (android.widget.TextView) bindings[9]
                , (android.widget.TextView) bindings[15]
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[2]
                , (androidx.constraintlayout.widget.Guideline) bindings[24]
                , (androidx.constraintlayout.widget.Guideline) bindings[23]
                , (android.widget.TextView) bindings[5]
                , (android.widget.TextView) bindings[14]
                , (android.widget.TextView) bindings[21]
                , (android.widget.TextView) bindings[7]
                , (android.widget.TextView) bindings[13]
                , (android.widget.TextView) bindings[17]
                , (android.widget.TextView) bindings[16]
                , (android.widget.TextView) bindings[19]);
        // Once mapping has located the views, their tags are cleared.
        this.clearButton.setTag(null);
        this.backspaceButton.setTag(null);
        this.decimalButton.setTag(null);
        this.divideButton.setTag(null);
        this.eightButton.setTag(null);
        this.equalsButton.setTag(null);
        this.fiveButton.setTag(null);
        this.fourButton.setTag(null);
        // The root layout occupies slot 0 and is kept only here, since the superclass constructor
        // takes no parameter for it.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.minusButton.setTag(null);
        this.multiplyButton.setTag(null);
        this.nineButton.setTag(null);
        this.oneButton.setTag(null);
        this.expressionView.setTag(null);
        this.resultView.setTag(null);
        this.percentButton.setTag(null);
        this.plusButton.setTag(null);
        this.plusMinusButton.setTag(null);
        this.sevenButton.setTag(null);
        this.sixButton.setTag(null);
        this.threeButton.setTag(null);
        this.twoButton.setTag(null);
        this.zeroButton.setTag(null);
        // Associates this binding with the root view, so the binding can be retrieved from that
        // view later.
        setRootTag(root);
        // listeners
        threeClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 15);
        // Each listener carries the id that onClick switches on, so an id here must match a case
        // there. For example, sixClickListener uses 11, and case 11 appends the six string
        // resource.
        sixClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 11);
        plusMinusClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 19);
        eightClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 6);
        backspaceClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 2);
        minusClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 16);
        plusClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 12);
        fourClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 9);
        sevenClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 5);
        clearClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 1);
        zeroClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 17);
        oneClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 13);
        multiplyClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 8);
        divideClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 4);
        equalsClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 20);
        twoClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 14);
        fiveClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 10);
        decimalClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 18);
        nineClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 7);
        percentClickListener = new com.evnemex.binding.callback.CalculatorClickListener(this, 3);
        // Runs last, after every final field is assigned, because it requests a rebind that reads
        // those fields.
        invalidateAll();
    }

    /**
     * Reached through onFieldChange for slot 1. Field id 0 means the LiveData value itself
     * changed, so it sets bit 2 and returns true, which tells the base class to request a rebind.
     * Any other field id is reported as not handled.
     */
    private boolean onChangeViewModelExpression(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelExpression, int fieldId) {
        // field id 0 stands for all properties
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 2;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reached through onFieldChange for slot 0 and handled the same way as the expression
     * callback, except that it sets bit 1, which only the result view's mask includes.
     */
    private boolean onChangeViewModelDisplayValue(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelDisplayValue, int fieldId) {
        // field id 0 stands for all properties
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 1;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any other id returns false because the layout has only this one variable. A non-null
     * variable of the wrong type fails the cast with a ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Variable id 1 is viewModel, the layout's only variable
        if (1 == variableId) {
            setViewModel((CalculatorViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable CalculatorViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 4;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public final void onClick(int _id, android.view.View _internalCallbackOtherArg0) {
        switch (_id) {
            case 18: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    // Appends the model's own separator rather than a resource, which matches the
                    // text that executeBindings puts on decimalButton.
                    viewModel.appendInput(viewModel.getDecimalSeparator());
                }
                break;
            }
            case 8: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(multiplyButton.getResources().getString(R.string.multiply));
                }
                break;
            }
            case 16: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(minusButton.getResources().getString(R.string.minus));
                }
                break;
            }
            case 5: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(sevenButton.getResources().getString(R.string.seven));
                }
                break;
            }
            case 6: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(eightButton.getResources().getString(R.string.eight));
                }
                break;
            }
            case 7: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(nineButton.getResources().getString(R.string.nine));
                }
                break;
            }
            case 14: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(twoButton.getResources().getString(R.string.two));
                }
                break;
            }
            case 17: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(zeroButton.getResources().getString(R.string.zero));
                }
                break;
            }
            case 13: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(oneButton.getResources().getString(R.string.one));
                }
                break;
            }
            case 12: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(plusButton.getResources().getString(R.string.plus));
                }
                break;
            }
            case 9: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(fourButton.getResources().getString(R.string.four));
                }
                break;
            }
            case 10: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(fiveButton.getResources().getString(R.string.five));
                }
                break;
            }
            case 4: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(divideButton.getResources().getString(R.string.divide));
                }
                break;
            }
            case 20: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    // Equals, backspace, plus/minus and clear call dedicated model methods instead
                    // of appending text.
                    viewModel.onEquals();
                }
                break;
            }
            case 2: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onBackspace();
                }
                break;
            }
            case 19: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.negate();
                }
                break;
            }
            case 3: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    // The percent key only appends its symbol to the input, so any percentage
                    // handling is left to the model.
                    viewModel.appendInput(percentButton.getResources().getString(R.string.percentage));
                }
                break;
            }
            case 11: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(sixButton.getResources().getString(R.string.six));
                }
                break;
            }
            case 1: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.clear();
                }
                break;
            }
            case 15: {
                com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.appendInput(threeButton.getResources().getString(R.string.three));
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelDisplayValueGet = null;
        LiveData<java.lang.String> viewModelExpression = null;
        com.evnemex.secret.calculator.CalculatorViewModel viewModel = mViewModel;
        java.lang.String viewModelDisplayValueJavaLangObjectNullViewModelGetDisplayValueGet = null;
        java.lang.String viewModelExpressionGet = null;
        LiveData<java.lang.String> viewModelDisplayValue = null;
        java.lang.String viewModelGetExpressionGet = null;
        java.lang.String viewModelDecimalSeparator = null;

        // 0xf is the union of all four bits; when none is set, no view-model reads happen at all.
        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd combines bit 1 (result LiveData changed), bit 4 (model replaced) and bit 8 (full
            // invalidate). For a result change alone the flags are 1: 1 & 0xd = 1 rereads the
            // result, while 1 & 0xe = 0 and 1 & 0xc = 0 leave the other two views untouched.
            if ((dirtyFlags & 0xdL) != 0) {
                if (viewModel != null) {
                    // read viewModel.displayValue
                    viewModelDisplayValue = viewModel.getResult();
                } else {
                    viewModelDisplayValue = null;
                }
                // Moves slot 0's observation to the LiveData just read, or drops it when that is
                // null, so later changes arrive at onFieldChange case 0. The value is taken from
                // getResult.
                updateLiveDataRegistration(0, viewModelDisplayValue);


                // With no model or no LiveData, the text stays null, and resultView is set to null
                // below.
                if (viewModelDisplayValue != null) {
                    // read viewModel.displayValue.get()
                    viewModelDisplayValueGet = viewModelDisplayValue.getValue();
                }
                // read viewModel.displayValue.get()
                viewModelDisplayValueJavaLangObjectNullViewModelGetDisplayValueGet = viewModelDisplayValueGet;
            }
            // 0xe combines bit 2 (expression changed), bit 4 and bit 8.
            if ((dirtyFlags & 0xeL) != 0) {
                if (viewModel != null) {
                    // read viewModel.expression
                    viewModelExpression = viewModel.getCurrentExpression();
                } else {
                    viewModelExpression = null;
                }
                // Slot 1 tracks the expression LiveData returned by getCurrentExpression, so its
                // changes arrive at onFieldChange case 1.
                updateLiveDataRegistration(1, viewModelExpression);


                if (viewModelExpression != null) {
                    // read viewModel.expression.get()
                    viewModelExpressionGet = viewModelExpression.getValue();
                }
                // read viewModel.expression.get()
                viewModelGetExpressionGet = viewModelExpressionGet;
            }
            // The separator comes from a plain getter that is not observed, so it refreshes only
            // when the model is replaced or everything is invalidated (0xc = 4 | 8).
            if ((dirtyFlags & 0xcL) != 0) {


                if (viewModel != null) {
                    // read viewModel.getDecimalSeparator()
                    viewModelDecimalSeparator = viewModel.getDecimalSeparator();
                }
            }
        }
        // Only bit 8 attaches the listeners. A model swap does not need them reattached, because
        // each click reads mViewModel at the moment it happens.
        if ((dirtyFlags & 0x8L) != 0) {

            this.clearButton.setOnClickListener(clearClickListener);
            this.backspaceButton.setOnClickListener(backspaceClickListener);
            this.decimalButton.setOnClickListener(decimalClickListener);
            this.divideButton.setOnClickListener(divideClickListener);
            this.eightButton.setOnClickListener(eightClickListener);
            this.equalsButton.setOnClickListener(equalsClickListener);
            this.fiveButton.setOnClickListener(fiveClickListener);
            this.fourButton.setOnClickListener(fourClickListener);
            this.minusButton.setOnClickListener(minusClickListener);
            this.multiplyButton.setOnClickListener(multiplyClickListener);
            this.nineButton.setOnClickListener(nineClickListener);
            this.oneButton.setOnClickListener(oneClickListener);
            this.plusMinusButton.setOnClickListener(plusMinusClickListener);
            this.percentButton.setOnClickListener(percentClickListener);
            this.plusButton.setOnClickListener(plusClickListener);
            this.sevenButton.setOnClickListener(sevenClickListener);
            this.sixButton.setOnClickListener(sixClickListener);
            this.threeButton.setOnClickListener(threeClickListener);
            this.twoButton.setOnClickListener(twoClickListener);
            this.zeroButton.setOnClickListener(zeroClickListener);
        }
        // Each setText below runs only when its own mask matches and may pass null when no model
        // is set.
        if ((dirtyFlags & 0xcL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.decimalButton, viewModelDecimalSeparator);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.expressionView, viewModelGetExpressionGet);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.resultView, viewModelDisplayValueJavaLangObjectNullViewModelGetDisplayValueGet);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeViewModelDisplayValue((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 1:
                return onChangeViewModelExpression((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
}
