/*
 * Runs a kiosk screen that fetches this totem's services and template from a server, lets a
 * visitor walk down through parent and child services and pick a priority, then requests a ticket
 * and sends it to a printer. onCreate calls config, then loadTotemInfo, then shows either the
 * optional WhatsApp number form or the top-level service buttons. allServices holds every service
 * from the server, while services holds only the level on screen, as filtered by
 * updateListServices. Clicks handled in addButton drive all navigation through the shared
 * serviceSelectedId and serviceSelectedPriority fields. A background loop started in config counts
 * idle time and returns to the start screen through updateDisplay.
 */
package cyvalin.sga.totem

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Counts logo taps; config opens the settings dialog on the sixth tap and then resets the
     * count to 0.
     */
    var clicksLogo = 0

    /**
     * When true, the start screen is the WhatsApp number form, and createPassword appends a typed
     * number to the ticket URL.
     */
    var enableWhatsappField = false
    /**
     * When true, a leaf service gets a normal ticket with no priority screen, and the service list
     * is shown even if only one service exists.
     */
    var hidePriority = false
    var hidePriority80 = false

    /**
     * Idle seconds, raised in 30-second steps by the loop in config; touches reset it to 0, and
     * values above 59 send the screen back to the start.
     */
    var inactivity = 0

    /**
     * Descriptors with an id and a label for the screen being built; clearButtons empties the list
     * before each screen is built.
     */
    var buttons = ArrayList<JSONObject>()

    /**
     * The level currently shown, a filtered subset of allServices rebuilt by updateListServices.
     */
    var services = ArrayList<JSONObject>()
    /**
     * Every service from the server; each one gets a top-level id_servico_pai copied from its
     * first rels entry when that entry exists.
     */
    var allServices = ArrayList<JSONObject>()

    /**
     * Same instance as this; used inside lambdas and worker threads.
     */
    var activity = this;

    var serviceSelectedId = ""
    /**
     * Priority code sent to the server: "0" normal, "1" preferential, "2" for 80+.
     */
    var serviceSelectedPriority = ""

    var dialogConfig = DialogConfig()

    var enableFullscreen = true;

    /**
     * Number as typed, formatting included; createPassword strips spaces and dashes before using
     * it.
     */
    var whatsapp = "";

    /**
     * config runs before the server fetch in loadTotemInfo, and the start screen is picked only
     * after the services have been loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        this.config()

        this.loadTotemInfo()

        if (enableWhatsappField) {
            createWhatsappField()
        } else {
            this.showButtonsServices(false);
        }
    }

    /**
     * Rebuilds allServices and the top-level services, and copies the template colour and font
     * size into Config. Any failure shows a toast and can leave the lists empty or only partly
     * filled. The logo path loses its first character before it is appended to Config.SERVER, so
     * "/img/a.png" becomes SERVER + "img/a.png". Without a template logo, "erro.jpg" goes to
     * Picasso, which shows the launcher icon on error, and a reload is scheduled.
     */
    fun loadTotemInfo() {
        var infoSuccess = false;
        var info: JSONObject? = null
        this.services.clear()
        this.allServices.clear()

        try {
            val url = Config.SERVER + "totem/detalhes/chave/" + Config.TOTEM_KEY

            val strInfo = Util().request(url)
            info = JSONObject(strInfo)

            if (info.has("servicos")) {
                val jsonServices: JSONArray = info.getJSONArray("servicos")
                for (i in 0 until jsonServices.length()) {
                    val service = jsonServices.getJSONObject(i)
                    // Only the first rels entry decides the parent; copying it onto the service
                    // lets updateListServices and serviceHasChildren read it directly.
                    if (service.has("rels")) {
                        var rels = service.getJSONArray("rels")
                        if (rels.length() > 0) {
                            var rel = rels.getJSONObject(0)
                            if (rel.has("id_servico_pai")) {
                                val idServicoPai = rel.getInt("id_servico_pai")
                                service.put("id_servico_pai", idServicoPai)
                            }
                        }
                    }

                    this.allServices.add(service)
                }

            }
            this.updateListServices(0)


            if (info.has("template")) {
                val jsonTemplate: JSONObject = info.getJSONObject("template")
                if (jsonTemplate.has("cor3")) {
                    // The "#" prefix lets Color.parseColor in addButton read the stored hex value.
                    Config.COLOR3 = "#" + jsonTemplate.getString("cor3")
                }
                if (jsonTemplate.has("tamanho_fonte")) {
                    Config.BTN_TEXT_SIZE = jsonTemplate.getInt("tamanho_fonte")
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Toast.makeText(this, "Falha ao obter as informa\u00e7\u00f5es do totem", Toast.LENGTH_LONG).show()
        }

        var logoSrc = "erro.jpg"

        // info can be set even when the first block failed partway; success is marked only once
        // the template's logo string has been read.
        if (info != null) {
            try {
                if (info.has("template")) {
                    val template = info.getJSONObject("template")
                    val logo = template.getString("logo")
                    logoSrc = Config.SERVER + logo.substring(1)
                    infoSuccess = true;
                }
            } catch (e: Exception) {
            }
        }

        val imageView = findViewById<ImageView>(R.id.logo);
        Picasso.get().load(logoSrc).error(R.mipmap.ic_launcher).into(imageView);

        if (!infoSuccess){

            // retry after 30 seconds while the totem info could not be loaded
            val handler = Handler(Looper.getMainLooper())
            // reloadApp calls loadTotemInfo again, which schedules a new retry if it fails, so
            // attempts continue every 30 seconds until the logo loads.
            handler.postDelayed({
                runOnUiThread {
                    reloadApp()
                }
            }, 30000)

        }

    }

    /**
     * Replaces the button area with a label, a phone input, an advance button and a skip link, all
     * built in code.
     */
    fun createWhatsappField() {
        val buttons = findViewById<LinearLayout>(R.id.buttons);
        buttons.removeAllViews();

        val layoutWhatsapp = LinearLayout(this)
        layoutWhatsapp.orientation = LinearLayout.VERTICAL
        layoutWhatsapp.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        layoutWhatsapp.setPadding(100, 200, 100, 0)

        val labelWhatapp = TextView(this)
        labelWhatapp.text = "Receba atualizações da fila em seu Whatsapp"
        labelWhatapp.textSize = 30f
        labelWhatapp.setTextColor(Color.BLACK);
        labelWhatapp.gravity = Gravity.CENTER
        var params =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
        params.setMargins(16, 16, 16, 30);
        labelWhatapp.layoutParams = params;

        val inputwhatsapp = EditText(this)
        inputwhatsapp.hint = "(00) 0000-0000"
        inputwhatsapp.textSize = 30f
        inputwhatsapp.setTextColor(Color.BLACK);
        inputwhatsapp.inputType = InputType.TYPE_CLASS_PHONE;
        params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 80, 0, 0);

        inputwhatsapp.layoutParams = params;
        // The formatting watcher inserts separators; the second watcher resets the idle counter on
        // each edit so that typing keeps the form open.
        inputwhatsapp.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        inputwhatsapp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { inactivity = 0 }
        })
        // The 13-character cap counts the separators added by the formatting watcher.
        inputwhatsapp.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(13))

        val btnAvancar = Button(this)
        btnAvancar.text = "Avançar"
        btnAvancar.setTextSize(35f)
        btnAvancar.gravity = Gravity.CENTER
        btnAvancar.setTextColor(Color.WHITE)
        btnAvancar.setBackgroundColor(Color.parseColor("#2c6de9"))
        params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 70, 0, 0);

        btnAvancar.layoutParams = params

        btnAvancar.setOnClickListener {
            // Advances only when the trimmed text, separators included, is exactly 13 characters;
            // shorter input is silently ignored.
            if (inputwhatsapp.text.toString().trim().length == 13) {
                this.whatsapp = inputwhatsapp.text.toString();
                this.showButtonsServices(true);
            }
        }


        val linkWhatapp = TextView(this)
        linkWhatapp.text = "Continuar sem informar o número"
        // Underlines the whole text so that it reads as a link.
        val spannableLink: Spannable = SpannableString(linkWhatapp.text)
        spannableLink.setSpan(
            UnderlineSpan(),
            0,
            linkWhatapp.text.length,
            0
        )
        linkWhatapp.text = spannableLink
        linkWhatapp.textSize = 30f
        linkWhatapp.setTextColor(Color.BLUE);
        linkWhatapp.gravity = Gravity.CENTER
        params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 250, 0, 0);
        linkWhatapp.layoutParams = params;

        // Skipping leaves whatsapp empty, so createPassword adds nothing to the URL.
        linkWhatapp.setOnClickListener {
            inactivity = 0;
            this.showButtonsServices(true);
        }

        layoutWhatsapp.addView(labelWhatapp)
        layoutWhatsapp.addView(inputwhatsapp)
        layoutWhatsapp.addView(btnAvancar)
        layoutWhatsapp.addView(linkWhatapp)

        buttons.addView(layoutWhatsapp)

    }

    /**
     * With parentId 0, services with no id_servico_pai match, and so does any service whose parent
     * is 0. Example: A has no parent, B and C have parent 5; parentId 0 gives [A] and parentId 5
     * gives [B, C].
     */
    fun updateListServices(parentId: Int) {
        this.services.clear();

        for (i in 0 until allServices.size) {
            val service = allServices[i]
            if (parentId == 0 && !service.has("id_servico_pai")) {
                services.add(service)
            } else if (service.has("id_servico_pai")) {
                val servPai = service.getInt("id_servico_pai")
                if (parentId == servPai) {
                    services.add(service)
                }
            }
        }
    }

    /**
     * Scans allServices and stops at the first service that names serviceId as its parent.
     */
    fun serviceHasChildren(serviceId: Int): Boolean {
        var hasChildren = false
        for (i in 0 until allServices.size) {
            val service = allServices[i]
            if (service.has("id_servico_pai")) {
                val servPai = service.getInt("id_servico_pai")
                if (servPai == serviceId) {
                    hasChildren = true
                    break
                }
            }
        }
        return hasChildren
    }

    /**
     * Builds one button per service on the current level, plus Voltar when hasBtnBack is set. If
     * only one service exists overall and hidePriority is off, the list is skipped: that service
     * is selected and the priority screen opens. With no services and hidePriority off, the area
     * stays empty.
     */
    fun showButtonsServices(hasBtnBack: Boolean) {
        this.clearButtons();


        if (this.allServices.size > 1 || hidePriority) {
            for (i in 0 until this.services.size) {
                val service = this.services[i]

                val btn = JSONObject();
                btn.put("id", service.getString("id"));
                btn.put("label", service.getString("nome"));

                this.buttons.add(btn);
            }

            if (hasBtnBack) {
                val btnBack = this.createButtonBack()
                this.buttons.add(btnBack)
            }


            // Each button gets the total count, so addButton can shrink its margins when there are
            // more than 4 buttons.
            for (i in 0 until this.buttons.size) {
                this.addButton(this.buttons[i], this.buttons.size);
            }
        } else {
            if (this.services.size == 1) {
                val service = this.services[0]
                this.serviceSelectedId = service.getString("id")
                this.showButtonsTypes()
            }
        }
    }

    /**
     * Shows Normal, Prioritário and, unless hidePriority80 is set, the 80+ button. Voltar is added
     * only when the current level holds more than one service.
     */
    fun showButtonsTypes() {
        this.clearButtons()

        val btnN = JSONObject()
        btnN.put("id", "NORMAL")
        btnN.put("label", "Normal")
        this.buttons.add(btnN)

        val btnP = JSONObject()
        btnP.put("id", "PREFERENCIAL")
        btnP.put("label", "Prioritário")
        this.buttons.add(btnP)

        if (!hidePriority80) {
            val btnP2 = JSONObject()
            btnP2.put("id", "PREFERENCIAL_80")
            btnP2.put("label", "Prioritário 80+")
            this.buttons.add(btnP2)
        }

        if (this.services.size > 1) {
            val btnV = this.createButtonBack()
            this.buttons.add(btnV)
        }

        for (i in 0 until this.buttons.size) {
            this.addButton(this.buttons[i], this.buttons.size);
        }
    }

    fun createButtonBack(): JSONObject {
        val btnV = JSONObject()
        btnV.put("id", "VOLTAR")
        btnV.put("label", "Voltar")
        return btnV
    }

    /**
     * Clears both the descriptor list and the views, so that buttons from the previous screen do
     * not pile up.
     */
    fun clearButtons() {
        this.buttons.clear()
        val buttons = findViewById<LinearLayout>(R.id.buttons);
        buttons.removeAllViews();
    }


    /**
     * Each button uses MATCH_PARENT with weight 1, so all buttons share the container height
     * equally. Vertical margins drop from 30 to 5 when there are more than 4 buttons. Clicks are
     * routed by id: VOLTAR, the three priority ids, or else a numeric service id.
     */
    fun addButton(button: JSONObject, total: Int) {

        val btnLabel = button.getString("label")
        val btnId = button.getString("id")

        val buttonView = Button(this)

        var MARGIN_H = 60
        var MARGIN_V = 30
        if (total > 4) {
            MARGIN_V = 5
        }

        val buttons = findViewById<LinearLayout>(R.id.buttons);

        val layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        layoutParams.weight = 1f
        layoutParams.setMargins(MARGIN_H, MARGIN_V, MARGIN_H, MARGIN_V)

        buttonView.layoutParams = layoutParams
        buttonView.setBackgroundResource(R.drawable.button_form_default);
        buttonView.background.setTint(Color.parseColor(Config.COLOR3))

        buttonView.textSize = Config.BTN_TEXT_SIZE.toFloat()
        buttonView.setTextColor(Color.WHITE);

        if (this.services.size == 1) {
            // With one service in view, padding of 200 on top and 800 at the bottom pushes the
            // buttons toward the top.
            buttons.setPadding(0, 200, 0, 800)
        }

        if (btnId == "VOLTAR") {
            // The new background replaces the tinted one, so Voltar keeps its own drawable colours
            // and uses 45 px text.
            buttonView.setBackgroundResource(R.drawable.button_form_back);
            buttonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f);
        }

        buttonView.tag = btnId;
        buttonView.text = btnLabel

        buttonView.setOnClickListener {
            inactivity = 0;

            if (btnId == "VOLTAR") {
                this.updateListServices(0);
                if (enableWhatsappField) {
                    this.createWhatsappField()
                } else {
                    this.showButtonsServices(false);
                }
            } else if (btnId == "NORMAL" || btnId == "PREFERENCIAL" || btnId == "PREFERENCIAL_80") {

                if (btnId == "NORMAL") {
                    this.serviceSelectedPriority = "0"
                } else if (btnId == "PREFERENCIAL_80") {
                    this.serviceSelectedPriority = "2"
                } else {
                    this.serviceSelectedPriority = "1"
                }

                // createPassword returns once its worker thread starts, so updateDisplay resets
                // the screen without waiting for the ticket response.
                this.createPassword()

                this.updateDisplay();

            } else {
                // Any other id is a server service id; toInt throws on an id that is not numeric.
                val serviceId = btnId.toInt()
                val hasChild = this.serviceHasChildren(serviceId)

                // A leaf service leads to a ticket, directly or through the priority screen; a
                // service with children opens its level with a Voltar button.
                if (!hasChild) {
                    this.serviceSelectedId = btnId

                    if(!hidePriority) {
                        this.showButtonsTypes()
                    }else{
                        this.serviceSelectedPriority = "0"
                        this.createPassword()
                        this.updateDisplay()
                    }
                } else {
                    this.updateListServices(serviceId);
                    this.showButtonsServices(true);
                }
            }
        };

        buttons.addView(buttonView)
    }

    fun updateDisplay() {
        // Runs on the UI thread because the idle loop in config also calls this from a background
        // thread.
        runOnUiThread {
            this.updateListServices(0);
            if (enableWhatsappField) {
                this.createWhatsappField()
            } else {
                this.showButtonsServices(false);
            }
            val progressBarHolder = findViewById<FrameLayout>(R.id.progressBarHolder)
            progressBarHolder.visibility = View.GONE;
        }
    }

    fun reloadApp() {
        activity.loadTotemInfo();
        // loadTotemInfo has already reset the list to level 0; this call repeats that step before
        // the start screen is rebuilt.
        activity.updateListServices(0)

        if (enableWhatsappField) {
            createWhatsappField()
        } else {
            activity.showButtonsServices(false);
        }
    }

    /**
     * getService searches only the level on screen. The request URL has the form SERVER +
     * "api/emitir-senha/servico/12/preferencial/1", plus "/whatsapp/<number>" when a number was
     * entered. A non-empty response is read for its data and id, which go to PrinterManager.print
     * together with the service name and the priority; an empty response shows a toast.
     */
    fun createPassword() {
        Spinner().show(activity);

        try {

            val service = this.getService(this.serviceSelectedId) ?: return

            thread(start = true) {
                var url =
                    Config.SERVER + "api/emitir-senha/servico/" + this.serviceSelectedId + "/preferencial/" + this.serviceSelectedPriority;

                if (this.enableWhatsappField && this.whatsapp != "") {
                    // Only spaces and dashes are removed. The field is then cleared, so the next
                    // ticket does not reuse the number.
                    whatsapp = whatsapp.replace(" ", "").replace("-","");
                    url += "/whatsapp/" + whatsapp;
                    whatsapp = "";
                }

                val responseStr = Util().request(url)

                if (responseStr != "") {
                    val response = JSONObject(responseStr)
                    PrinterManager().print(activity,
                        Config.PRINTER_HOST,
                        service.getString("nome"),
                        serviceSelectedPriority,
                        response.getString("data"),
                        response.getString("id")
                    )
                } else {
                    Util().toast(activity, "Perda de comunicação com o servidor!");
                }

                Spinner().hide(activity);
            }
        } catch
            (ex: Exception
            ) {
            // Catches only failures on this thread; exceptions thrown inside the worker thread,
            // such as JSON parsing errors, are not caught here.
            ex.printStackTrace()
            Spinner().hide(activity);
        }
    }

    /**
     * Returns the first service on the current level whose id string matches, or null if none
     * does.
     */
    fun getService(id: String): JSONObject? {
        var selectedService: JSONObject? = null
        for (i in 0 until this.services.size) {
            val service = this.services[i]
            if (service.getString("id") == id) {
                selectedService = service;
                break;
            }
        }
        return selectedService;
    }


    /**
     * Keeps the screen on, pings the printer, sets up the six-tap logo shortcut, loads stored
     * data, applies fullscreen and starts the idle loop.
     */
    fun config() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val printerManager = PrinterManager()

        printerManager.pingPrinter();

        val logo = findViewById<ImageView>(R.id.logo);
        logo.setOnClickListener {
            this.inactivity = 0;
            this.clicksLogo++;
            if (this.clicksLogo > 5) {
                this.dialogConfig.show(this.activity)
                this.clicksLogo = 0
            }
        }

        Util().loadDataStorage(this);

        if (enableFullscreen) {
            fullscreen();
        }

        // The loop never ends. Every 30 s it adds 30 unless the settings dialog is open, and after
        // two idle ticks it calls updateDisplay on every tick until a touch resets the counter.
        thread(start = true) {
            do {
                Thread.sleep(30 * 1000L)

                Util().log("Flag: " + dialogConfig.opened);

                if (!dialogConfig.opened) {
                    inactivity += 30;
                    Util().log("Tempo de inatividade: " + inactivity);
                    if (inactivity > 59) {
                        this.updateDisplay();
                    }
                }

            } while (true);
        }
    }

    /**
     * A runnable on the main looper reposts itself every 10 s to reapply the immersive flags,
     * because the system bars return after the user interacts with them.
     */
    fun fullscreen(){
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post(object : Runnable {
            override fun run() {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE)

                mainHandler.postDelayed(this, 10000)
            }
        })
    }
}
