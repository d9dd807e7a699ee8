package ai.aegis.sdk.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

internal object WidgetTypeSerializerProvider : () -> KSerializer<WidgetManager.WidgetConfig.WidgetType> {
  /**
   * Serial names match enum constants by position, so this array must stay in the same order as
   * values(); no entry carries annotations.
   */
  override fun invoke(): KSerializer<WidgetManager.WidgetConfig.WidgetType> = createAnnotatedEnumSerializer(
    "ai.aegis.sdk.core.WidgetManager.WidgetConfig.WidgetType",
    WidgetManager.WidgetConfig.WidgetType.values(),
    arrayOf<String?>("chat_bubble", "spin_wheel", "scratch_card", "toast", "feedback_form", "exit_intent_popup"),
    arrayOfNulls<Array<Annotation>>(6),
    null,
  )
}
