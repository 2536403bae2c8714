/*
 * Declares a widget class that adds nothing to CustomWidget.
 */
package ir.mivavia.silent

class ReminderWidget : CustomWidget()
