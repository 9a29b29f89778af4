/*
 * Backs a calculator screen that doubles as a PIN keypad. appendInput, negate and onBackspace edit
 * the display text held in currentExpression and regroup its numbers with the locale's separators.
 * appendInput and onBackspace then call evaluate, which publishes a live preview in result.
 * onEquals turns the display text into a plain expression for the EvalEx library and writes the
 * answer back as the new expression. In PIN entry mode only digits are accepted, and one-shot
 * events report refused input, arithmetic errors and a confirmed number of four to eight digits.
 */
package com.evnemex.secret.calculator

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.udojava.evalex.Expression
import java.math.BigDecimal
import java.math.MathContext
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

class CalculatorViewModel(application: Application) : AndroidViewModel(application) {
    val currentExpression = MutableLiveData<String>()
    val result = MutableLiveData<String>()
    /**
     * Keys are the operator labels that appear in the display text, and values are the operator
     * text handed to EvalEx. isOperator and the input checks compare against the keys only.
     */
    private val operatorSymbols: Map<String, String>
    private val digitLabels: Array<String>
    val decimalSeparator: String
    val groupingSeparator: String
    private val percentSymbol: String
    private val numberRegex: Regex
    private val trailingNumberRegex: Regex
    private val exponentMarker: String
    private val infinitySymbol: String

    private var pinEntryMode = false

    init {
        operatorSymbols = mapOf(
            application.resources.getString(R.string.plus) to application.resources.getString(R.string.plus),
            application.resources.getString(R.string.minus) to application.resources.getString(R.string.minus_operator),
            application.resources.getString(R.string.divide) to application.resources.getString(R.string.divide_operator),
            application.resources.getString(R.string.multiply) to application.resources.getString(R.string.multiply_operator)
        )
        digitLabels = arrayOf(
            application.resources.getString(R.string.zero),
            application.resources.getString(R.string.one),
            application.resources.getString(R.string.two),
            application.resources.getString(R.string.three),
            application.resources.getString(R.string.four),
            application.resources.getString(R.string.five),
            application.resources.getString(R.string.six),
            application.resources.getString(R.string.seven),
            application.resources.getString(R.string.eight),
            application.resources.getString(R.string.nine)
        )
        // Both separators come from the default locale only when its formatter prints 1 as "1";
        // otherwise Locale.US is used. createNumberFormat makes the same choice, so text built
        // with these separators parses back there.
        decimalSeparator = (if (NumberFormat.getInstance().format(1L) == "1") DecimalFormatSymbols.getInstance() else DecimalFormatSymbols.getInstance(
            Locale.US
        )).decimalSeparator.toString()
        groupingSeparator = (if (NumberFormat.getInstance().format(1L) == "1") DecimalFormatSymbols.getInstance() else DecimalFormatSymbols.getInstance(
            Locale.US
        )).groupingSeparator.toString()

        percentSymbol = "%"
        // Matches one number at a time. Group 1 holds an optional preceding operator character,
        // and group 2 holds the run of word characters, separators and spaces. For example,
        // "+1,234.5" yields "+" and "1,234.5".
        numberRegex = "([*+/-]?)([\\w,.\\s]+)".toRegex()
        // This is the same pattern anchored at the end, so onBackspace reformats only the last
        // number.
        trailingNumberRegex = "([*+/-]?)([\\w,.\\s]+)\$".toRegex()
        exponentMarker = "E"
        infinitySymbol = "Infinity"
    }

    /**
     * onEquals sets this flag. The next input that is not an operator or percent then clears the
     * display and starts a new calculation, while an operator continues from the shown result.
     */
    private var justEvaluated = false

    val errorEvent =
        SingleLiveEvent<Boolean>() // LiveData to notify when an ArithmeticException occurs
    val onlyDigitsEvent = SingleLiveEvent<Boolean>()
    val digitLimitEvent = SingleLiveEvent<Boolean>()
    val shortResult = SingleLiveEvent<String>()

    val isPinEntryMode: Boolean
        get() = pinEntryMode

    fun setPinEntryMode(value: Boolean) {
        pinEntryMode = value
    }

    private fun showError() {
        errorEvent.value = true
    }

    /**
     * Computes the preview into result only and leaves currentExpression as typed.
     * currentExpression must already be set, because its value is dereferenced with !!.
     */
    private fun evaluate() {
        var expression = currentExpression.value!!
        expression = if (expression.isEmpty() || expression == "-") {
            result.value = ""
            return
        } else if (isOperator(expression.last().toString())) {
            // A trailing operator is dropped, so "12+" previews as 12.
            expression.substring(0, expression.length - 1)
        } else {
            expression
        }
        // NumberFormat.parse returns a Long for integral text and a Double otherwise. Under
        // Locale.US, "1,234" becomes "1234" and "1,234.5" becomes "1234.5", which gives EvalEx
        // plain numbers without grouping.
        expression = expression.replace(numberRegex) {
            val prefix = it.groups[1]!!.value
            val number = createNumberFormat().parse(it.groups[2]!!.value).toString()
            prefix + number
        }
        // Percent becomes a division by 100, so "50%" evaluates as 0.5.
        expression = expression.replace(percentSymbol, "/100")
        for ((key, value) in operatorSymbols.entries) {
            expression = expression.replace(key, value)
        }

        val e = Expression(expression, MathContext.DECIMAL64)
        val value: String
        try {
            // The BigDecimal result passes through Double, so the checks below see Double values
            // and Double.toString forms.
            val resultAsDouble = e.eval().toDouble()
            value =
                if (isWholeNumber(resultAsDouble) && !isExponentialNotation(resultAsDouble.toString())) {
                    val resultAsInt = Math.round(resultAsDouble)
                    createNumberFormat().format(resultAsInt)
                } else {
                    createNumberFormat().also {
                        it.maximumFractionDigits = 10
                    }.format(resultAsDouble)
                }
            result.value = value
        } catch (e: ArithmeticException) {
            // Notify that an ArithmeticException occurred
            showError()
        }
    }

    /**
     * Requires a non-empty expression, because substring on an empty string throws.
     */
    private fun removeLastChar() {
        val currentText = currentExpression.value!!
        currentExpression.value = currentText.substring(0, currentText.length - 1)
    }

    private fun removeTrailingOperator() {
        if (isExpressionEmpty()) return


        if (isOperator(lastChar().toString())) {
            removeLastChar()
        }
    }

    /**
     * Null counts as empty, so this can be checked before currentExpression is first set.
     */
    private fun isExpressionEmpty() = currentExpression.value.isNullOrEmpty()

    /**
     * Requires a non-null, non-empty expression.
     */
    private fun lastChar() = currentExpression.value!![currentExpression.value!!.length - 1]

    private fun createNumberFormat() =
        (if (NumberFormat.getInstance().format(1L) == "1") NumberFormat.getInstance() else NumberFormat.getInstance(
            Locale.US
        ))

    /**
     * Returns true only when value parses as a BigDecimal and carries an exponent, for example
     * "1.0E7". "Infinity" and "NaN" throw in the BigDecimal constructor and give false.
     */
    private fun isExponentialNotation(value: String) = try {
        BigDecimal(value)
        value.uppercase(Locale.getDefault()).contains(exponentMarker)
    } catch (e: NumberFormatException) {
        false
    }

    /**
     * Only the first character is compared with the operator labels, so value must not be empty.
     */
    private fun isOperator(value: String) = value[0].toString() in operatorSymbols.keys

    fun clear() {
        currentExpression.value = ""
        result.value = ""
    }

    /**
     * In PIN entry, sign changes are refused and reported through onlyDigitsEvent rather than
     * applied.
     */
    fun negate() {
        if (pinEntryMode) {
            onlyDigitsEvent.value = true
            return
        }
        if (isExpressionEmpty()) {
            return
        }
        // Toggles a leading minus on the whole expression text, so "5+3" becomes "-5+3" and back
        // again. No re-evaluation follows.
        currentExpression.value = if (currentExpression.value!!.startsWith("-")) {
            currentExpression.value!!.substring(1, currentExpression.value!!.length)
        } else {
            "-${currentExpression.value}"
        }
    }

    fun appendInput(addedValue: String) {
        if (pinEntryMode) {
            // PIN entry accepts only the exact digit labels loaded from resources.
            if (!digitLabels.contains(addedValue)) {
                onlyDigitsEvent.value = true
                return
            }
            if (!isExpressionEmpty()) {
                // The parsed number has no grouping, so "12,345,678" counts 8 characters and the
                // ninth digit is refused. Leading zeros disappear in parsing and are not counted.
                val number = createNumberFormat().parse(currentExpression.value!!)!!
                if (number.toString().length >= 8) {
                    digitLimitEvent.value = true
                    return
                }
            }

        }

        if (justEvaluated && addedValue !in operatorSymbols && addedValue != percentSymbol) {
            clear()
        }
        justEvaluated = false

        // An empty expression, or a lone "-", accepts "-" or the separator but not "+", "×", "÷"
        // or "%", so an expression never opens with those.
        if ((isExpressionEmpty() || currentExpression.value == "-") && addedValue != "-" && addedValue != decimalSeparator
            && (addedValue in operatorSymbols || addedValue == decimalSeparator || addedValue == percentSymbol)
        ) {
            return
        }

        // True drops this input. Typing an operator after an operator replaces the earlier one.
        var dropInput = if ((isOperator(addedValue) || addedValue == percentSymbol) && !isExpressionEmpty()) {
            // For example, "5+" followed by the minus label becomes "5" and then gets the minus
            // label appended.
            if (isOperator(currentExpression.value!![currentExpression.value!!.length-1].toString())) {
                removeLastChar()
            }
            // If the wrong operator is added, then fix it before adding
            false
        } else if (addedValue == decimalSeparator && !isExpressionEmpty()) {
            // The scan resets at each operator, so only the last number is checked. "1.5+2"
            // accepts a separator, while "1.5+2.3" drops it.
            var decimalExists = false
            for (char in currentExpression.value!!) {
                if (char == decimalSeparator[0]) {
                    decimalExists = true
                }
                if (char.toString() in operatorSymbols) {
                    decimalExists = false
                }
            }
            // A separator directly after an operator is ignored as well
            currentExpression.value!![currentExpression.value!!.length-1].toString() in operatorSymbols || decimalExists
        } else {
            false
        }

        if (!dropInput) {
            if (isExpressionEmpty()) {
                // A leading separator gets a zero before it, so the display starts with "0" and
                // the separator.
                currentExpression.value = if (addedValue == decimalSeparator) {
                    "0$decimalSeparator"
                } else {
                    addedValue
                }
            } else {
                // Every number is rebuilt. Grouping is removed, the integer part is parsed and
                // regrouped, and the fraction text is reattached verbatim so that "0.50" or a
                // trailing "12." survives. For example, typing 5 after "1,234" gives "12,345".
                currentExpression.value = (currentExpression.value!! + addedValue).replace(
                    numberRegex
                ) {
                    val formatter = createNumberFormat()
                    formatter.maximumFractionDigits = 20
                    formatter.isParseIntegerOnly = true

                    val privateNumber = it.groups[2]!!.value
                    val parsableNumberText =
                        privateNumber.replace(groupingSeparator, "")
                    val formattedNumber = formatter.format(formatter.parse(parsableNumberText))
                    val decimalPortion = if (privateNumber.contains(decimalSeparator)) {
                        privateNumber.substring(privateNumber.indexOf(decimalSeparator))
                    } else {
                        ""
                    }
                    it.groups[1]!!.value + formattedNumber + decimalPortion
                }
            }
        }
        // Runs on every accepted input, so result always previews the current text.
        evaluate()
    }

    /**
     * The backspace key: the last character is removed and the trailing number regrouped before
     * re-evaluating.
     */
    fun onBackspace() {
        if (isExpressionEmpty()) {
            return
        }
        justEvaluated = false

        removeLastChar()
        // After the last character is removed, the trailing number is regrouped. For example,
        // "12,345" loses "5" to become "12,34", which is shown as "1,234".
        val newExpression = currentExpression.value!!.replace(trailingNumberRegex) {
            val formatter = createNumberFormat()
            formatter.maximumFractionDigits = 20
            formatter.isParseIntegerOnly = true

            val privateNumber = it.groups[2]!!.value
            val parsableNumberText =
                privateNumber.replace(groupingSeparator, "")
            val formattedNumber = formatter.format(formatter.parse(parsableNumberText))
            val decimalPortion = if (privateNumber.contains(decimalSeparator)) {
                privateNumber.substring(privateNumber.indexOf(decimalSeparator))
            } else {
                ""
            }
            it.groups[1]!!.value + formattedNumber + decimalPortion
        }
        currentExpression.value = newExpression
        evaluate()
    }

    fun onEquals() {
        justEvaluated = true

        val currentText = currentExpression.value
        // Nothing is evaluated for a lone "-", or once a division result of Infinity has been
        // written back into the expression.
        if (currentText.isNullOrEmpty() || currentText == "-" || currentText.contains(infinitySymbol)) {
            return
        }

        // Equal text and result mean the display already shows an evaluated value, such as after
        // an earlier "=" or when a bare number was typed. This branch calculates nothing and only
        // reports the number.
        if (currentExpression.value == result.value) {
            // Resetting the flag lets further digits extend the shown number instead of clearing
            // it.
            justEvaluated = false
            val number = createNumberFormat().parse(result.value!!)!!
            val length = number.toString().length
            // For example, "1,234" parses to 1234, which has four characters, so shortResult
            // carries "1234". A negative display is not reported, and outside 4..8 only PIN mode
            // raises digitLimitEvent.
            if (length in 4..8) {
                if (!currentExpression.value!!.startsWith("-")) {
                    shortResult.value = number.toString()
                }
            } else {
                if (pinEntryMode) {
                    digitLimitEvent.value = true
                }
            }
            return
        }

        removeTrailingOperator()
        // The typed text is kept so it can be restored if evaluation throws.
        val typedExpression = currentExpression.value
        // Unlike evaluate, the normalized text is written into currentExpression itself, and the
        // formatted result later replaces it (or, on an error, the typed text is put back).
        currentExpression.value = (currentExpression.value + "")
            .replace(numberRegex) {
                val prefix = it.groups[1]!!.value
                val number = createNumberFormat()
                    .parse(it.groups[2]!!.value)!!

                prefix + number.toString()
            }
            .replace(percentSymbol, "/100")
        for ((key, value) in operatorSymbols.entries) {
            currentExpression.value = currentExpression.value!!.replace(key, value)
        }

        val e = Expression(currentExpression.value!!, MathContext.DECIMAL64)
        val value: String
        try {
            val resultAsDouble = e.eval().toDouble()
            value =
                if (isWholeNumber(resultAsDouble) && !isExponentialNotation(resultAsDouble.toString())) {
                    val resultAsInt = Math.round(resultAsDouble)
                    createNumberFormat().format(resultAsInt)
                } else {
                    createNumberFormat().also {
                        it.maximumFractionDigits = 10
                    }.format(resultAsDouble)
                }
            // The result replaces the expression, so the two now match and a second "=" takes the
            // reporting branch above.
            currentExpression.value = value
            result.value = value
        } catch (e: ArithmeticException) {
            currentExpression.value = typedExpression
            // Notify that an ArithmeticException occurred
            showError()
        }
    }

    /**
     * For example, 6.0 % 6 is 0.0, which gives true, and 2.5 % 3 is 2.5, which gives false. Values
     * that round to 0, such as 0.3 or 0.0, take a modulo by zero, which yields NaN. They fall
     * through to the fractional branch, which still prints zero as "0".
     */
    private fun isWholeNumber(num: Double) = num % Math.round(num).toInt() == 0.0
}
