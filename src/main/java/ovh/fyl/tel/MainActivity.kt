/*
 * Main screen that shows the bridge state and gives controls for pairing, permissions, reliability
 * settings and the server address. Most user actions become action strings sent through
 * BridgeService.start instead of changing state here. State comes back as BridgeState snapshots.
 * They arrive through a listener while the screen is resumed, and a one-second ticker also
 * re-renders the latest snapshot so countdowns keep moving without any state change. Permission
 * and reliability rows are built in code once in onCreate and re-marked in refreshPermissions each
 * time the screen resumes or a permission result returns.
 */
package ovh.fyl.tel

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import ovh.fyl.tel.service.BridgeService

/**
 * The companion's visible flag mirrors the resumed state: it is set true in onResume and false in
 * onPause.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * Bound to the main looper, so the ticker and everything it renders run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var tvStatusMain: TextView
    private lateinit var tvStatusServer: TextView
    private lateinit var tvStatusP2p: TextView
    private lateinit var tvStatusBt: TextView
    private lateinit var tvStatusError: TextView
    private lateinit var dotState: View
    private lateinit var tvPairInfo: TextView
    private lateinit var tvCode: TextView
    private lateinit var tvCodeHint: TextView
    private lateinit var btnPair: MaterialButton
    private lateinit var btnUnpair: MaterialButton
    private lateinit var permList: LinearLayout
    private lateinit var reliabilityList: LinearLayout
    private lateinit var tvUpdate: TextView
    private lateinit var tvOemTip: TextView
    private lateinit var etServer: TextInputEditText

    /**
     * Null until buildReliabilityRows runs; markRow ignores null rows, so refreshing before then
     * is harmless.
     */
    private var batteryRowHolder: Row? = null
    private var installRowHolder: Row? = null
    /**
     * Maps a permission group's key to its row, so refreshPermissions can find each group's button
     * again.
     */
    private val permRows = mutableMapOf<String, Row>()

    /**
     * Keeps the button together with its original action label, so markRow can put the label back
     * once a permission is lost.
     */
    private class Row(val button: MaterialButton, val action: String)

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches the started state.
     */
    private val requestPerms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        refreshPermissions()
        // One denied permission in the request is enough to show the hint about restricted
        // settings.
        if (results.values.any { !it }) {
            Toast.makeText(
                this,
                "Autorisation refusée. Si l'option est grisée : Réglages > Applications > " +
                    "FYL Tel > ⋮ > « Autoriser les paramètres restreints ».",
                Toast.LENGTH_LONG,
            ).show()
        }
        // The RECONNECT action is sent whether the permissions were granted or not.
        BridgeService.start(this, BridgeService.ACTION_RECONNECT)
    }

    /**
     * Held in a field so the same function reference goes to listen and to unlisten; a fresh
     * lambda each time could not be removed.
     */
    private val stateListener: (BridgeState.Snapshot) -> Unit = { render(it) }

    private val ticker = object : Runnable {
        override fun run() {
            render(BridgeState.snap)
            // Re-posts itself every 1000 ms until onPause removes it, so the pairing countdown
            // updates even when no new snapshot arrives.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)

        tvStatusMain = findViewById(R.id.tvStatusMain)
        tvStatusServer = findViewById(R.id.tvStatusServer)
        tvStatusP2p = findViewById(R.id.tvStatusP2p)
        tvStatusBt = findViewById(R.id.tvStatusBt)
        tvStatusError = findViewById(R.id.tvStatusError)
        dotState = findViewById(R.id.dotState)
        tvPairInfo = findViewById(R.id.tvPairInfo)
        tvCode = findViewById(R.id.tvCode)
        tvCodeHint = findViewById(R.id.tvCodeHint)
        btnPair = findViewById(R.id.btnPair)
        btnUnpair = findViewById(R.id.btnUnpair)
        permList = findViewById(R.id.permList)
        reliabilityList = findViewById(R.id.reliabilityList)
        tvUpdate = findViewById(R.id.tvUpdate)
        tvOemTip = findViewById(R.id.tvOemTip)
        etServer = findViewById(R.id.etServer)

        findViewById<TextView>(R.id.tvVersion).text =
            "Version 1.0.0 · votre téléphone sur votre PC"

        // --- Association ---
        btnPair.setOnClickListener {
            val st = BridgeState.snap
            // A code counts as active only if it exists and its expiry time is still in the
            // future. In that case the same button cancels the code instead of asking for a new
            // one.
            val codeActif = st.pairCode != null && st.pairExpiresAt > System.currentTimeMillis()
            if (codeActif) {
                BridgeService.start(this, BridgeService.ACTION_PAIR_CANCEL)
            } else {
                BridgeService.start(this, BridgeService.ACTION_PAIR)
            }
        }
        btnUnpair.setOnClickListener {
            // A confirmation dialog guards unpairing. Only the positive button sends UNPAIR; the
            // null negative listener just dismisses the dialog.
            MaterialAlertDialogBuilder(this)
                .setTitle("Dissocier ce PC ?")
                .setMessage(
                    "Le PC ne recevra plus vos SMS ni vos appels. Il faudra générer " +
                        "un nouveau code pour l'associer à nouveau.",
                )
                .setPositiveButton("Dissocier") { _, _ ->
                    BridgeService.start(this, BridgeService.ACTION_UNPAIR)
                }
                .setNegativeButton("Annuler", null)
                .show()
        }

        // --- Fiabilité ---
        val swKeepAwake = findViewById<MaterialSwitch>(R.id.swKeepAwake)
        // The stored value is set before the listener is attached, so loading the saved state
        // neither writes prefs nor restarts the service.
        swKeepAwake.isChecked = prefs.keepAwake
        swKeepAwake.setOnCheckedChangeListener { _, isChecked ->
            prefs.keepAwake = isChecked
            BridgeService.start(this, BridgeService.ACTION_APPLY_SETTINGS)
        }
        findViewById<MaterialButton>(R.id.btnAppSettings).setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
            )
        }
        findViewById<MaterialButton>(R.id.btnBluetooth).setOnClickListener {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }

        // --- Mise à jour ---
        findViewById<MaterialButton>(R.id.btnUpdate).setOnClickListener {
            BridgeService.start(this, BridgeService.ACTION_CHECK_UPDATE)
        }

        // --- Serveur ---
        etServer.setText(prefs.serverUrl)
        findViewById<MaterialButton>(R.id.btnSaveServer).setOnClickListener {
            // Null text becomes an empty string after trimming, so blank input fails the scheme
            // check below and nothing is saved.
            val url = etServer.text?.toString()?.trim().orEmpty()
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                Toast.makeText(this, "L'adresse doit commencer par https://", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            prefs.serverUrl = url
            Toast.makeText(this, "Serveur enregistré, reconnexion…", Toast.LENGTH_SHORT).show()
            BridgeService.start(this, BridgeService.ACTION_RECONNECT)
        }

        buildPermissionRows()
        buildReliabilityRows()
        tvOemTip.text = oemTip()

        // Démarre le service.
        BridgeService.start(this)

        // Demande des permissions manquantes dès l'ouverture (première fois)
        val missing = Perms.groups.flatMap { g ->
            g.perms.filter { !Perms.has(this, it) }
        }
        // A null savedInstanceState means a fresh launch, so a screen recreated after rotation
        // does not ask for permissions again.
        if (missing.isNotEmpty() && savedInstanceState == null) {
            requestPerms.launch(missing.toTypedArray())
        }
    }

    override fun onResume() {
        super.onResume()
        visible = true
        refreshPermissions()
        BridgeState.listen(stateListener)
        // post runs the first render right away, and the ticker then schedules the ones that
        // follow.
        handler.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        visible = false
        BridgeState.unlisten(stateListener)
        // Removing the ticker here stops the one-second loop while the screen is hidden; without
        // it the loop would keep re-posting itself.
        handler.removeCallbacks(ticker)
    }

    private fun color(id: Int) = ContextCompat.getColor(this, id)

    private fun render(s: BridgeState.Snapshot) {
        // For the peer name, the snapshot's value wins, then the saved preference, then a generic
        // label.
        val peerName = s.peerName ?: prefs.peerName ?: "votre PC"
        // The branches are checked in order, so a direct link outranks server loss. For example,
        // paired with p2p "connected" and server false shows the connected label in the ok color.
        val (label, colorId) = when {
            !s.paired -> "Aucun PC associé" to R.color.accent
            s.p2p == "connected" -> "Connecté à $peerName" to R.color.ok
            !s.server -> "Hors ligne — reconnexion…" to R.color.danger
            !s.peerOnline -> "En attente de $peerName" to R.color.warn
            else -> "Connexion à $peerName…" to R.color.warn
        }
        tvStatusMain.text = label
        // A new oval drawable is built on each render, so the dot's color always matches the label
        // chosen above.
        dotState.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color(colorId))
        }

        tvStatusServer.text =
            "Serveur : " + (if (s.server) "connecté" else "injoignable (${prefs.serverUrl})")
        // The connection type is shown only while p2p is "connected". A value other than "lan" or
        // "relay" falls through to the internet label.
        tvStatusP2p.text = "Liaison directe : " + when {
            s.p2p != "connected" -> "—"
            s.connType == "lan" -> "réseau local (pair-à-pair)"
            s.connType == "relay" -> "relais chiffré (TURN)"
            else -> "Internet (pair-à-pair)"
        }
        // Only a btAudio value of exactly true counts; both false and null show the "not linked"
        // text.
        tvStatusBt.text = "Son des appels : " + if (s.btAudio == true) {
            "Bluetooth ${s.btName ?: "connecté"}"
        } else {
            "PC non relié en Bluetooth (le son restera sur le téléphone)"
        }

        tvStatusError.visibility = if (s.error != null) View.VISIBLE else View.GONE
        tvStatusError.text = s.error ?: ""

        // --- Bloc association ---
        val codeActif = s.pairCode != null && s.pairExpiresAt > System.currentTimeMillis()
        // The paired branch hides the code views. If a code is still active, the block below shows
        // them again and relabels the button "Annuler".
        if (s.paired) {
            tvPairInfo.text = "Associé à $peerName.\nVos SMS et appels sont relayés vers ce PC."
            tvCode.visibility = View.GONE
            tvCodeHint.visibility = View.GONE
            btnPair.text = "Associer un autre PC"
            btnUnpair.visibility = View.VISIBLE
        } else {
            tvPairInfo.text =
                "Installez FYL Tel sur votre PC Windows, puis générez un code et " +
                    "saisissez-le dans la bulle du PC."
            btnUnpair.visibility = View.GONE
            btnPair.text = "Générer un code"
        }
        if (codeActif) {
            val raw = s.pairCode!!
            // A six-character code is split into groups of three, so "123456" shows as "123 456".
            // Codes of any other length are shown unchanged.
            val joli = if (raw.length == 6) "${raw.substring(0, 3)} ${raw.substring(3)}" else raw
            tvCode.text = joli
            tvCode.visibility = View.VISIBLE
            // Whole seconds left, clamped at zero in case the deadline passes between the check
            // and this line. For example, 95,400 ms gives 95 s, which shows as "1:35" because of
            // the %02d padding.
            val restant = ((s.pairExpiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
            val mm = restant / 60
            val ss = restant % 60
            tvCodeHint.text =
                "Saisissez ce code dans la bulle FYL Tel du PC · expire dans $mm:" + "%02d".format(ss)
            tvCodeHint.visibility = View.VISIBLE
            btnPair.text = "Annuler"
        } else if (!s.paired) {
            // Erreur d'association éventuelle
            tvCode.visibility = View.GONE
            // When unpaired with no active code, the hint line is reused to show a pairing error,
            // or it is hidden if there is none.
            tvCodeHint.visibility = if (s.pairError != null) View.VISIBLE else View.GONE
            tvCodeHint.text = s.pairError ?: ""
        }

        // A null update message falls back to the fixed version text.
        tvUpdate.text = s.update ?: "Version 1.0.0. " +
            "Les mises à jour sont vérifiées automatiquement."
    }

    // ---------------------------------------------------------------- lignes UI

    private fun row(parent: LinearLayout, title: String, desc: String, action: String, onClick: () -> Unit): Row {
        val item = LinearLayout(this)
        item.orientation = LinearLayout.HORIZONTAL
        item.gravity = Gravity.CENTER_VERTICAL
        item.setPadding(0, dpToPx(8), 0, dpToPx(8))
        val texts = LinearLayout(this)
        texts.orientation = LinearLayout.VERTICAL
        val tvTitle = TextView(this)
        tvTitle.text = title
        tvTitle.setTextColor(color(R.color.text))
        tvTitle.textSize = 15f
        tvTitle.setTypeface(tvTitle.typeface, Typeface.BOLD)
        val tvDesc = TextView(this)
        tvDesc.text = desc
        tvDesc.setTextColor(color(R.color.muted))
        tvDesc.textSize = 12.5f
        texts.addView(tvTitle)
        texts.addView(tvDesc)
        // A zero width with weight 1 lets the text column take all the space the wrap-content
        // button leaves free.
        item.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val btn = MaterialButton(this)
        btn.text = action
        btn.cornerRadius = dpToPx(12)
        btn.setOnClickListener { onClick() }
        item.addView(
            btn,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dpToPx(10) },
        )
        parent.addView(item)
        // The button is returned with its label so callers can re-mark it later.
        return Row(btn, action)
    }

    /**
     * Converts dp to pixels with the screen density and truncates. For example, 8 dp at density
     * 2.75 gives 22 px.
     */
    private fun dpToPx(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun buildPermissionRows() {
        for (g in Perms.groups) {
            permRows[g.key] = row(permList, g.title, g.description, "Autoriser") {
                // A row's button requests only that group's permissions. The result goes through
                // the same callback as the request made at launch.
                requestPerms.launch(g.perms)
            }
        }
    }

    private fun buildReliabilityRows() {
        batteryRowHolder = row(
            reliabilityList,
            "Optimisation de batterie",
            "Doit être désactivée pour que FYL Tel ne soit jamais mis en veille.",
            "Désactiver",
        ) {
            // Suppresses the lint check that warns about requesting an exemption from battery
            // optimization directly.
            @SuppressLint("BatteryLife")
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"),
            )
            startActivity(intent)
        }
        installRowHolder = row(
            reliabilityList,
            "Mises à jour automatiques",
            "Autoriser FYL Tel à installer ses nouvelles versions.",
            "Autoriser",
        ) {
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
            )
        }
    }

    private fun markRow(r: Row?, ok: Boolean) {
        if (r == null) return
        // A satisfied row shows a disabled "✓ OK". An unsatisfied one gets its action label back
        // and is clickable again.
        r.button.text = if (ok) "✓ OK" else r.action
        r.button.isEnabled = !ok
        r.button.backgroundTintList =
            ColorStateList.valueOf(
                color(if (ok) R.color.card2 else R.color.accent),
            )
        r.button.setTextColor(color(if (ok) R.color.ok else R.color.white))
    }

    private fun refreshPermissions() {
        for (g in Perms.groups) {
            // A group counts as granted only when all of its permissions are held.
            markRow(permRows[g.key], Perms.hasAll(this, g.perms))
        }
        val pm = getSystemService(PowerManager::class.java)
        // Re-read on every resume, because both settings are changed in system screens outside
        // this activity.
        markRow(batteryRowHolder, pm.isIgnoringBatteryOptimizations(packageName))
        markRow(installRowHolder, packageManager.canRequestPackageInstalls())
    }

    private fun oemTip(): String {
        // The manufacturer name is lowercased and matched by substring, so variants of a brand
        // string still match. The first matching branch wins, and the else branch gives generic
        // advice.
        val m = Build.MANUFACTURER.lowercase()
        return when {
            "xiaomi" in m || "redmi" in m || "poco" in m ->
                "Xiaomi : Réglages > Applications > FYL Tel > activez " +
                    "« Démarrage automatique » et Économiseur de batterie = « Aucune restriction »."

            "huawei" in m || "honor" in m ->
                "Huawei/Honor : Réglages > Batterie > Lancement d'applications > " +
                    "FYL Tel > gestion manuelle, tout activer."

            "samsung" in m ->
                "Samsung : Réglages > Batterie > Limites d'utilisation en arrière-plan " +
                    "> ajoutez FYL Tel aux « Applications jamais en veille »."

            "oppo" in m || "realme" in m || "oneplus" in m ->
                "Oppo/Realme/OnePlus : Réglages > Batterie > FYL Tel > autorisez " +
                    "l'activité en arrière-plan et le démarrage automatique."

            else ->
                "Certains fabricants arrêtent les applications en arrière-plan : " +
                    "vérifiez que FYL Tel n'est pas restreinte dans les réglages de batterie."
        }
    }

    companion object {
        /** Vrai tant que l'écran principal est au premier plan. */
        @Volatile
        var visible: Boolean = false
    }
}
