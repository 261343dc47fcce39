package raltevio.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import raltevio.wallet.profile.ProfileController
import raltevio.wallet.profile.SalesList
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.you.Load
import raltevio.wallet.you.YouController

/** Questions the user posted (any status), with title, vote score and a link. */
@Composable
private fun QuestionList(
    you: YouController,
    signer: AccountSigner,
    profile: ProfileController,
    username: String?,
) {
    // Copied into a local val so the Load.Ready check below can smart-cast it. A property read
    // cannot be smart-cast.
    val questions = you.questions
    Section(stringResource(R.string.you_questions))
    // Ask a question routes to the shared ask flow.
    Spacer(Modifier.height(spaceSm))
    PlaceLink(stringResource(R.string.you_ask), onClick = { profile.openAsk() })
    Column(Modifier.padding(horizontal = spaceLg, vertical = spaceSm)) {
        // LoadNote gets the retry action, which always forces a refresh. Rows render only once the
        // state is Ready.
        LoadNote(questions, { you.loadQuestions(signer, username, true) })
        if (questions is Load.Ready) {
            val list = questions.value
            // An empty list shows the "none" text, and the loop below then draws nothing.
            if (list.isEmpty()) Text(stringResource(R.string.you_none), style = MaterialTheme.typography.bodySmall)
            for (q in list) {
                Row(Modifier.fillMaxWidth().padding(vertical = spaceXs), verticalAlignment = Alignment.CenterVertically) {
                    // Only the exact status string "closed" adds the closed suffix. Any other
                    // status shows the title alone.
                    Text(
                        (q.title.ifBlank { stringResource(R.string.profile_untitled) }) +
                            if (q.status == "closed") " · ${stringResource(R.string.profile_status_closed)}" else "",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                    )
                    Text(stringResource(R.string.profile_score, q.voteScore), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Answers the user posted, each linking back to its question. */
@Composable
private fun AnswerList(
    you: YouController,
    signer: AccountSigner,
    shell: AppShell,
    username: String?,
) {
    // Local copy for the same smart-cast reason as in QuestionList.
    val answers = you.answers
    Section(stringResource(R.string.you_answers))
    Column(Modifier.padding(horizontal = spaceLg, vertical = spaceSm)) {
        LoadNote(answers, { you.loadAnswers(signer, username, true) })
        if (answers is Load.Ready) {
            val list = answers.value
            if (list.isEmpty()) Text(stringResource(R.string.you_none), style = MaterialTheme.typography.bodySmall)
            for (a in list) {
                val qTitle = a.questionTitle.ifBlank { stringResource(R.string.profile_untitled) }
                PlaceLink(stringResource(R.string.you_answer_to, qTitle), onClick = { shell.openPath("/question/${a.questionId}") })
            }
        }
    }
}

/** Delete account — only shown for a plain nsec key. Irreversible, typed username. */
@Composable
private fun DeleteAccount(you: YouController, signer: AccountSigner, username: String?, isNsec: Boolean) {
    // The early return comes before any remember call, so a non-nsec signer never creates
    // confirmation state. If isNsec turns false, that state is dropped and a later confirmation
    // starts over.
    if (!isNsec) return
    val confirming = remember { mutableStateOf(false) }
    val typed = remember { mutableStateOf("") }
    SectionHeading(stringResource(R.string.you_delete_account_section))
    Text(stringResource(R.string.you_delete_account_body), modifier = Modifier.padding(horizontal = spaceLg), style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(spaceSm))
    if (!confirming.value) {
        Button(onClick = { confirming.value = true }, modifier = Modifier.padding(horizontal = spaceLg)) {
            Text(stringResource(R.string.you_delete_account_cta))
        }
    } else {
        // The controller's error appears only while confirming, next to the field it relates to.
        val err = you.error
        if (err != null) {
            Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                 modifier = Modifier.padding(horizontal = spaceLg, vertical = spaceSm))
        }
        OutlinedTextField(
            value = typed.value,
            onValueChange = { typed.value = it },
            label = { Text(stringResource(R.string.you_delete_account_confirm_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = spaceLg),
        )
        Spacer(Modifier.height(spaceSm))
        Row(Modifier.fillMaxWidth().padding(horizontal = spaceLg)) {
            // Clearing the typed text on cancel means reopening the confirmation starts from an
            // empty field.
            TextButton(onClick = { confirming.value = false; typed.value = "" }) { Text(stringResource(R.string.cancel)) }
            Spacer(Modifier.width(spaceSm))
            // Enabled only when the typed text equals the username exactly and the username is
            // non-empty, so a null or empty username keeps deletion permanently disabled. The
            // confirming flag passed along is always true here because this button only renders in
            // the confirming branch.
            Button(
                onClick = { you.confirmDeletion(signer, typed.value, confirming.value) },
                enabled = typed.value == username && !username.isNullOrEmpty(),
            ) { Text(stringResource(R.string.you_delete_account_cta)) }
        }
    }
}

/** Activity: grouped sections for questions, posts, sales and jury seats. */
@Composable
private fun Activity(
    shell: AppShell,
    signer: AccountSigner,
    you: YouController,
    profile: ProfileController,
) {
    Text(stringResource(R.string.you_activity), style = MaterialTheme.typography.titleLarge)
    // Stays null until the profile is Ready, so activity loads started before that pass a null
    // username.
    val me = (you.profile as? Load.Ready)?.value?.username
    // Any state other than Idle or Ready falls through to LoadNote with the same refresh retry.
    when (val a = you.activity) {
        // Nothing loads automatically in Idle. Loading starts only when this button is tapped.
        Load.Idle -> TextButton(onClick = { you.loadActivity(signer, me, refresh = true) }) { Text("App") }
        is Load.Ready -> {
            val act = a.value
            ActivityList(
                stringResource(R.string.activity_questions), act.dashboard,
                onRetry = { you.loadActivity(signer, me, refresh = true) },
            ) { d ->
                if (d.questions.isEmpty() && d.answers.isEmpty()) {
                    // Shown only when both questions and answers are empty.
                    Text(stringResource(R.string.activity_none), style = MaterialTheme.typography.bodySmall)
                }
                for (q in d.questions) PlaceLink(q.title.ifBlank { stringResource(R.string.profile_untitled) }, onClick = { shell.openPath("/question/${q.id}") })
                for (ans in d.answers) PlaceLink(stringResource(R.string.activity_answer, ans.questionTitle.ifBlank { stringResource(R.string.profile_untitled) }), onClick = { shell.openPath("/question/${ans.questionId}") })
            }
            ActivityList(
                stringResource(R.string.activity_posts), act.posts,
                onRetry = { you.loadActivity(signer, me, refresh = true) },
            ) { posts -> for (p in posts) PlaceLink(p.title.ifBlank { stringResource(R.string.profile_untitled) }, onClick = { shell.openPath("/post/${p.id}") }) }
            // Sales: each listing opens its shop page.
            Text(stringResource(R.string.profile_sales_label), style = MaterialTheme.typography.titleMedium)
            // Sales come from the profile controller, not from the activity load, so the activity
            // retries never refresh them.
            SalesList(profile) { address -> shell.openPath("/shop/listing/$address") }
            ActivityList(
                stringResource(R.string.activity_jury), act.seats,
                onRetry = { you.loadActivity(signer, me, refresh = true) },
            ) { seats ->
                for (s in seats) PlaceLink(stringResource(
                    when (s.phase) {
                        // This when has no else branch, so adding a SeatPhase value stops
                        // compiling until it gets a string here.
                        raltevio.wallet.you.SeatPhase.REWARDED -> R.string.activity_seat_rewarded
                        raltevio.wallet.you.SeatPhase.DECIDED -> R.string.activity_seat_decided
                        raltevio.wallet.you.SeatPhase.PENDING -> R.string.activity_seat_pending
                    }, s.questionTitle.ifBlank { stringResource(R.string.profile_untitled) }), onClick = { shell.openPath("/question/${s.questionId}") })
            }
        }
        else -> LoadNote(a, { you.loadActivity(signer, me, refresh = true) })
    }
}
