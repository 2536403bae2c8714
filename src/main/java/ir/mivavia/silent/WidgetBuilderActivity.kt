/*
 * Exposes CustomWidgetActivity's behaviour unchanged under its own activity class.
 */
package ir.mivavia.silent

class WidgetBuilderActivity : CustomWidgetActivity()
