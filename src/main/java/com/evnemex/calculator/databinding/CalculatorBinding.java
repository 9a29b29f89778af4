/*
 * Holds direct references to the calculator screen's key views and its two text displays, plus the
 * view model that a concrete subclass binds them to. The protected constructor receives every view
 * already resolved from the inflated layout. It passes the binding component, the root and the
 * observed-field count up to ViewDataBinding, then stores each view in a final field. Subclasses
 * implement setViewModel to store the model and schedule a rebind, and mViewModel stays null until
 * that happens.
 */
package com.evnemex.calculator.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import com.evnemex.secret.calculator.CalculatorViewModel;

/**
 * Binding for the calculator layout that holds every key, the two text displays and the view
 * model. The two Guideline constructor arguments are accepted but never stored, so no field
 * exposes them.
 */
public abstract class CalculatorBinding extends ViewDataBinding {
    @NonNull
    public final TextView clearButton;
    @NonNull
    public final RelativeLayout backspaceButton;
    @NonNull
    public final TextView decimalButton;
    @NonNull
    public final TextView divideButton;
    @NonNull
    public final TextView eightButton;
    @NonNull
    public final TextView equalsButton;
    @NonNull
    public final TextView fiveButton;
    @NonNull
    public final TextView fourButton;
    @NonNull
    public final TextView minusButton;
    @NonNull
    public final TextView multiplyButton;
    @NonNull
    public final TextView nineButton;
    @NonNull
    public final TextView oneButton;
    /**
     * Shows the expression typed so far, while resultView below shows the computed value; the
     * subclass fills both from the view model.
     */
    @NonNull
    public final TextView expressionView;
    @NonNull
    public final TextView resultView;
    @NonNull
    public final TextView percentButton;
    @NonNull
    public final TextView plusButton;
    @NonNull
    public final TextView plusMinusButton;
    @NonNull
    public final TextView sevenButton;
    @NonNull
    public final TextView sixButton;
    @NonNull
    public final TextView threeButton;
    @NonNull
    public final TextView twoButton;
    @NonNull
    public final TextView zeroButton;
    /**
     * Read by the subclass on every click and on every rebind, so a model swapped in later takes
     * effect without recreating the listeners.
     */
    protected CalculatorViewModel mViewModel;
    protected CalculatorBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                TextView clearButton, RelativeLayout backspaceButton, TextView decimalButton, TextView divideButton,
                                TextView eightButton, TextView equalsButton, TextView fiveButton, TextView fourButton,
                                TextView minusButton, TextView multiplyButton, TextView nineButton, TextView oneButton,
                                TextView expressionView, TextView resultView, Guideline operationResultDividingGuideline,
                                Guideline operationStepsAreaDividerGuideline, TextView percentButton, TextView plusButton,
                                TextView plusMinusButton, TextView sevenButton, TextView sixButton, TextView threeButton,
                                TextView twoButton, TextView zeroButton) {
        // _localFieldCount sizes the base class's table of observed objects, which the subclass
        // later fills through numbered registration slots.
        super(_bindingComponent, _root, _localFieldCount);
        this.clearButton = clearButton;
        this.backspaceButton = backspaceButton;
        this.decimalButton = decimalButton;
        this.divideButton = divideButton;
        this.eightButton = eightButton;
        this.equalsButton = equalsButton;
        this.fiveButton = fiveButton;
        this.fourButton = fourButton;
        this.minusButton = minusButton;
        this.multiplyButton = multiplyButton;
        this.nineButton = nineButton;
        this.oneButton = oneButton;
        this.expressionView = expressionView;
        this.resultView = resultView;
        this.percentButton = percentButton;
        this.plusButton = plusButton;
        this.plusMinusButton = plusMinusButton;
        this.sevenButton = sevenButton;
        this.sixButton = sixButton;
        this.threeButton = threeButton;
        this.twoButton = twoButton;
        this.zeroButton = zeroButton;
    }

    /**
     * Implementations store the model and request a rebind, so the displays refresh on the next
     * binding pass; null is allowed and leaves every key inert.
     */
    public abstract void setViewModel(@Nullable CalculatorViewModel viewModel);
}
