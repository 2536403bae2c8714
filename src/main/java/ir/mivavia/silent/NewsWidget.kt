/*
 * A widget provider that takes all its behaviour from CustomWidget.
 */
package ir.mivavia.silent

class NewsWidget : CustomWidget()
