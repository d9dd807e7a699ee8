/*
 * Compose content for the interactive campaign sub-types, each drawn inside InteractiveCard on the
 * dimmed CenteredCard backdrop. Every one except the countdown holds an answer state that starts
 * null. A tap sends the user's input through InAppResponseService, whose success or error callback
 * writes that state, and the card then swaps its inputs for the returned text and a finishing
 * button wired to onAction. Step progress and remaining time live in remembered Compose state, so
 * they survive recomposition but start over when the content leaves composition and is shown
 * again.
 */
package ai.aegis.sdk.inapp

import ai.aegis.sdk.Aegis
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.json.JSONArray
import org.json.JSONObject

/*
 * Interactive campaigns. Their options come from campaign.configJson:
 *   spin_wheel       "segments": ["10% off", …]   → submitSpinWheel(phone, cart), shows answer "prize"
 *   scratch_card     –                            → generateScratchPrize(campaign id), shows "prize"
 *   quick_poll       "options": ["A", …]          → submitResponse {"answer": option}
 *   nps_survey       –                            → submitResponse {"score": 0..10}
 *   star_rating      –                            → submitResponse {"rating": 1..5}
 *   multi_step_form  "steps": [{"question"}, …]   → submitResponse {"answers": [text, …]}
 *   quiz             "questions": [{"question", "options": […]}, …] → submitResponse {"answers": [index, …]}
 *   countdown_offer  "seconds": time left
 * submitResponse answers are shown from their "message"; a failure shows its error text.
 */

@Composable
internal fun SpinWheelContent(
    campaign: AegisInAppManager.InAppCampaign,
    responseService: InAppResponseService,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    // Null until a reply arrives. Any non-null value, even an empty string, switches the card to
    // its result view.
    val answer = remember { mutableStateOf<String?>(null) }
    var phone by remember { mutableStateOf("") }
    InteractiveCard(campaign, answer.value, onDismiss, onAction) {
        // A missing or empty segments list gives an empty string and no text. Each segment must be
        // a JSON primitive, or jsonPrimitive throws.
        val segments = campaign.configList("segments").joinToString(" · ") { it.jsonPrimitive.content }
        if (segments.isNotEmpty()) Text(text = segments)
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = { Text("Phone") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The cart is read at tap time, not at composition; with no cart data the request carries
        // 0.0 in USD. A reply without prize yields optString's empty string, which still ends the
        // input view.
        Button(
            onClick = {
                val cart = Aegis.getCartData()
                responseService.submitSpinWheel(
                    phone,
                    cartTotal = cart?.cartTotal ?: 0.0,
                    cartCurrency = cart?.cartCurrency ?: "USD",
                    onSuccess = { answer.value = it.optString("prize") },
                    onError = { answer.value = it },
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Spin") }
    }
}

@Composable
internal fun ScratchCardContent(
    campaign: AegisInAppManager.InAppCampaign,
    responseService: InAppResponseService,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    val answer = remember { mutableStateOf<String?>(null) }
    InteractiveCard(campaign, answer.value, onDismiss, onAction) {
        // Only the campaign id is sent; the prize text comes entirely from the server's reply.
        Button(
            onClick = {
                responseService.generateScratchPrize(
                    campaign.id,
                    onSuccess = { answer.value = it.optString("prize") },
                    onError = { answer.value = it },
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Scratch") }
    }
}

@Composable
internal fun QuickPollContent(
    campaign: AegisInAppManager.InAppCampaign,
    responseService: InAppResponseService,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    val answer = remember { mutableStateOf<String?>(null) }
    InteractiveCard(campaign, answer.value, onDismiss, onAction) {
        // One button per option, in config order; a tap submits that option's text as the answer.
        campaign.configList("options").forEach { element ->
            val option = element.jsonPrimitive.content
            OutlinedButton(
                onClick = { responseService.respond(campaign, "quick_poll", JSONObject().put("answer", option), answer) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(option) }
        }
    }
}

@Composable
internal fun NpsSurveyContent(
    campaign: AegisInAppManager.InAppCampaign,
    responseService: InAppResponseService,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    val answer = remember { mutableStateOf<String?>(null) }
    InteractiveCard(campaign, answer.value, onDismiss, onAction) {
        // 0–5 on the first row, 6–10 on the second.
        (0..10).chunked(6).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // weight(1f) splits each row evenly, so the five buttons of the second row come
                // out wider than the six of the first.
                row.forEach { score ->
                    OutlinedButton(
                        onClick = { responseService.respond(campaign, "nps_survey", JSONObject().put("score", score), answer) },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("$score") }
                }
            }
        }
    }
}

@Composable
internal fun StarRatingContent(
    campaign: AegisInAppManager.InAppCampaign,
    responseService: InAppResponseService,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    val answer = remember { mutableStateOf<String?>(null) }
    InteractiveCard(campaign, answer.value, onDismiss, onAction) {
        Row {
            // The tint does not change with the choice. A tap immediately submits that star's
            // number, 1 to 5.
            for (rating in 1..5) {
                IconButton(onClick = { responseService.respond(campaign, "star_rating", JSONObject().put("rating", rating), answer) }) {
                    Icon(imageVector = Icons.Default.Star, contentDescription = "$rating stars", tint = Color(0xFFFFB300))
                }
            }
        }
    }
}

@Composable
internal fun MultiStepFormContent(
    campaign: AegisInAppManager.InAppCampaign,
    responseService: InAppResponseService,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    val answer = remember { mutableStateOf<String?>(null) }
    val steps = campaign.configList("steps")
    var step by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf("") }
    val answers = remember { mutableStateListOf<String>() }
    // Recomputed on each recomposition from step. With three steps, the taps on steps 0 and 1 show
    // Next and the third shows Submit. With no steps it is true at once, so the first tap submits
    // a single answer under an empty question.
    val isLast = step + 1 >= steps.size
    InteractiveCard(campaign, answer.value, onDismiss, onAction) {
        Text(text = steps.getOrNull(step).question())
        OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth())
        // The text is stored and the field cleared before either branch runs, so the submitted
        // array already holds the last step's text, e.g. ["a", "b", "c"].
        Button(
            onClick = {
                answers.add(text)
                text = ""
                if (isLast) responseService.respond(campaign, "multi_step_form", JSONObject().put("answers", JSONArray(answers.toList())), answer)
                else step++
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (isLast) "Submit" else "Next") }
    }
}

@Composable
internal fun QuizContent(
    campaign: AegisInAppManager.InAppCampaign,
    responseService: InAppResponseService,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    val answer = remember { mutableStateOf<String?>(null) }
    val questions = campaign.configList("questions")
    var index by remember { mutableIntStateOf(0) }
    val answers = remember { mutableStateListOf<Int>() }
    InteractiveCard(campaign, answer.value, onDismiss, onAction) {
        // A missing or empty questions list leaves question null, so no option buttons appear and
        // nothing is ever submitted.
        val question = questions.getOrNull(index)
        Text(text = question.question())
        question?.jsonObject?.get("options")?.jsonArray.orEmpty().forEachIndexed { i, option ->
            OutlinedButton(
                onClick = {
                    answers.add(i)
                    if (index + 1 >= questions.size) {
                        // answers holds the option index chosen for each question, in order;
                        // picking the second option and then the first across two questions sends
                        // [1, 0].
                        responseService.respond(campaign, "quiz", JSONObject().put("answers", JSONArray(answers.toList())), answer)
                    } else index++
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(option.jsonPrimitive.content) }
        }
    }
}

@Composable
internal fun CountdownOfferContent(
    campaign: AegisInAppManager.InAppCampaign,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    // Missing or non-numeric seconds start at 0, which disables the claim button from the first
    // frame.
    var remaining by remember {
        mutableLongStateOf(campaign.configJson?.get("seconds")?.jsonPrimitive?.longOrNull ?: 0L)
    }
    // Keyed on Unit, the loop starts once per entry into composition and is cancelled when the
    // card leaves it. Each pass waits a second, then decrements, stopping at 0.
    LaunchedEffect(Unit) {
        while (remaining > 0) {
            delay(1000)
            remaining--
        }
    }
    CenteredCard(campaign, onDismiss) {
        // 3725 seconds reads 01:02:05: 3725 / 3600 = 1 hour, 3725 / 60 % 60 = 2 minutes and 3725 %
        // 60 = 5 seconds.
        Text(
            text = "%02d:%02d:%02d".format(remaining / 3600, remaining / 60 % 60, remaining % 60),
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
        )
        // The offer can be taken only while time is left.
        Button(onClick = onAction, enabled = remaining > 0, modifier = Modifier.fillMaxWidth()) {
            Text(campaign.buttonText ?: "Claim")
        }
    }
}

/** Until the server answers, [content] takes the input; then its answer and a button that ends the campaign. */
@Composable
private fun InteractiveCard(
    campaign: AegisInAppManager.InAppCampaign,
    answer: String?,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    CenteredCard(campaign, onDismiss) {
        if (answer == null) {
            content()
        } else {
            Text(text = answer, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // In AegisInAppManager's render, this onAction tracks in_app.clicked for the campaign.
            Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) { Text(campaign.buttonText ?: "Done") }
        }
    }
}

/**
 * Shared by the poll, NPS, rating, form and quiz. On success the card shows the reply's message,
 * or an empty string if it has none; on error it shows the error string it is given.
 */
private fun InAppResponseService.respond(
    campaign: AegisInAppManager.InAppCampaign,
    responseType: String,
    payload: JSONObject,
    answer: MutableState<String?>,
) = submitResponse(
    campaign.id, responseType, payload,
    onSuccess = { answer.value = it.optString("message") },
    onError = { answer.value = it },
)

/**
 * No config, or no such key, gives an empty list; a key whose value is not an array makes
 * jsonArray throw.
 */
private fun AegisInAppManager.InAppCampaign.configList(key: String): List<JsonElement> =
    configJson?.get(key)?.jsonArray.orEmpty()

/**
 * A null element, a missing question key or a JSON null value all give an empty string; an element
 * that is not an object makes jsonObject throw.
 */
private fun JsonElement?.question(): String = this?.jsonObject?.get("question")?.jsonPrimitive?.contentOrNull ?: ""
