/*
 * Builds the screen where the user picks one speech recognition service, edits that service's
 * options, and sets the text style and auto-insert behaviour. onCreate reads the stored service,
 * checks its radio button and calls rebuildDynamicSection. That method clears dynamicSection and
 * fills it with views for the chosen service, and it runs again on every radio change. The Save
 * handler finds those views again through the ids held in fields, or through the
 * whisperModelRadioButtons and polzaAiModelOptions fields. It writes the values to SettingsStore
 * and closes the screen. Model downloads and deletions for the offline services take effect at
 * once through their managers, without Save.
 */
package com.zaldevel.keyboard.settings

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.RecognitionService
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.ime.TextStyle
import com.zaldevel.keyboard.voice.GeminiModel
import com.zaldevel.keyboard.voice.GigaAmModelManager
import com.zaldevel.keyboard.voice.GigaChatModel
import com.zaldevel.keyboard.voice.GrokModel
import com.zaldevel.keyboard.voice.PolzaAiClient
import com.zaldevel.keyboard.voice.PolzaAiModel
import com.zaldevel.keyboard.voice.WhisperModelManager
import com.zaldevel.keyboard.voice.WhisperModelOption

class RecognitionSettingsActivity : ColorableSettingsActivity() {

    /**
     * The key field id is shared by GIGACHAT, GROK, GEMINI and POLZA_AI. rebuildDynamicSection
     * empties the section before adding views, so at most one view carries this id at a time, and
     * findViewById finds the field of the service now shown.
     */
    private val apiKeyInputId = View.generateViewId()
    /**
     * Used only by addEnumModelSpinner. The Save handler turns the spinner position back into an
     * enum constant.
     */
    private val modelSpinnerId = View.generateViewId()
    /**
     * Kept apart from modelSpinnerId because the options here are a PolzaAiModel list, not an
     * enum. The selection is saved by model id through polzaAiModelOptions.
     */
    private val polzaAiModelSpinnerId = View.generateViewId()
    private lateinit var radioGroup: RadioGroup
    private lateinit var dynamicSection: LinearLayout
    private lateinit var styleSpinner: Spinner
    /**
     * Holds the same order as the style spinner's adapter, so a spinner position indexes straight
     * into it in saveStyleSelection.
     */
    private lateinit var styleOptions: Array<TextStyle>
    /**
     * Mirrors the order of the Polza spinner's adapter. It must be replaced together with that
     * adapter, or Save would map a position to the wrong model id.
     */
    internal var polzaAiModelOptions: List<PolzaAiModel> = PolzaAiClient.FALLBACK_MODELS
    /**
     * Empty until the Whisper section is first built. Building it again replaces the map, and Save
     * reads it only when WHISPER is the checked service, which means the section was just built.
     */
    private var whisperModelRadioButtons: Map<WhisperModelOption, RadioButton> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recognition_settings)
        title = "Выбор сервиса распознавания речи"

        radioGroup = findViewById(R.id.serviceRadioGroup)
        dynamicSection = findViewById(R.id.dynamicSection)

        val service = SettingsStore.getRecognitionService(this)
        // check runs before the listener is attached, so it triggers no rebuild. The section is
        // built once, explicitly, right after.
        radioGroup.check(
            when (service) {
                RecognitionService.WHISPER -> R.id.whisperRadio
                RecognitionService.GIGACHAT -> R.id.gigachatRadio
                RecognitionService.GROK -> R.id.grokRadio
                RecognitionService.GOOGLE -> R.id.googleRadio
                RecognitionService.GEMINI -> R.id.geminiRadio
                RecognitionService.POLZA_AI -> R.id.polzaAiRadio
                RecognitionService.GIGAAM -> R.id.gigaamRadio
            }
        )
        rebuildDynamicSection(service)

        // Switching services discards unsaved edits, because the section is rebuilt from
        // SettingsStore. For example, typing a Grok key, switching to GEMINI and back shows the
        // stored Grok key again.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            rebuildDynamicSection(serviceForCheckedId(checkedId))
        }

        setupStyleSpinner()
        setupAutoInsertControls()

        // Saves in this order: the service, that service's fields, the style, the auto-insert
        // options. Then it shows a toast and finishes.
        findViewById<Button>(R.id.saveRecognitionButton).setOnClickListener {
            val selectedService = serviceForCheckedId(radioGroup.checkedRadioButtonId)
            SettingsStore.setRecognitionService(this, selectedService)

            when (selectedService) {
                RecognitionService.WHISPER -> {
                    // If no Whisper radio is checked, selectedOption is null and the stored
                    // Whisper option stays as it was.
                    val selectedOption = whisperModelRadioButtons.entries
                        .firstOrNull { it.value.isChecked }
                        ?.key
                    if (selectedOption != null) {
                        SettingsStore.setWhisperModelOption(this, selectedOption)
                    }
                }
                RecognitionService.GIGACHAT -> {
                    // The lookup returns null when the section holds no such view, and ?.let then
                    // skips the write.
                    dynamicSection.findViewById<EditText>(apiKeyInputId)?.let {
                        SettingsStore.setGigaChatApiKey(this, it.text.toString())
                    }
                    dynamicSection.findViewById<Spinner>(modelSpinnerId)?.let {
                        // The position equals the ordinal, because addEnumModelSpinner built the
                        // adapter from GigaChatModel.values() in the same order. The same holds
                        // for Grok and Gemini below.
                        SettingsStore.setGigaChatModel(this, GigaChatModel.values()[it.selectedItemPosition])
                    }
                }
                RecognitionService.GROK -> {
                    dynamicSection.findViewById<EditText>(apiKeyInputId)?.let {
                        SettingsStore.setGrokApiKey(this, it.text.toString())
                    }
                    dynamicSection.findViewById<Spinner>(modelSpinnerId)?.let {
                        SettingsStore.setGrokModel(this, GrokModel.values()[it.selectedItemPosition])
                    }
                }
                RecognitionService.GEMINI -> {
                    dynamicSection.findViewById<EditText>(apiKeyInputId)?.let {
                        SettingsStore.setGeminiApiKey(this, it.text.toString())
                    }
                    dynamicSection.findViewById<Spinner>(modelSpinnerId)?.let {
                        SettingsStore.setGeminiModel(this, GeminiModel.values()[it.selectedItemPosition])
                    }
                }
                RecognitionService.POLZA_AI -> {
                    dynamicSection.findViewById<EditText>(apiKeyInputId)?.let {
                        SettingsStore.setPolzaAiApiKey(this, it.text.toString())
                    }
                    dynamicSection.findViewById<Spinner>(polzaAiModelSpinnerId)?.let {
                        // An empty adapter gives Spinner.INVALID_POSITION (-1). getOrNull turns
                        // that into null, and the stored model id is then left untouched.
                        val selectedIndex = it.selectedItemPosition
                        polzaAiModelOptions.getOrNull(selectedIndex)?.let { model ->
                            SettingsStore.setPolzaAiModelId(this, model.id)
                        }
                    }
                }
                // GOOGLE has no options. GIGAAM's model files are handled by its own buttons, so
                // only the service choice is saved for these two.
                RecognitionService.GOOGLE -> Unit
                RecognitionService.GIGAAM -> Unit
            }

            // Style and auto-insert options live outside dynamicSection and are saved whatever
            // service is chosen.
            saveStyleSelection()
            saveAutoInsertControls()

            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Maps a radio id back to a service. The Whisper radio, and any other id including -1 when
     * nothing is checked, falls to WHISPER.
     */
    private fun serviceForCheckedId(checkedId: Int): RecognitionService = when (checkedId) {
        R.id.gigachatRadio -> RecognitionService.GIGACHAT
        R.id.grokRadio -> RecognitionService.GROK
        R.id.googleRadio -> RecognitionService.GOOGLE
        R.id.geminiRadio -> RecognitionService.GEMINI
        R.id.polzaAiRadio -> RecognitionService.POLZA_AI
        R.id.gigaamRadio -> RecognitionService.GIGAAM
        else -> RecognitionService.WHISPER
    }

    private fun rebuildDynamicSection(service: RecognitionService) {
        // Clearing first keeps the shared ids unique within the section. It also drops any views a
        // pending callback may still update.
        dynamicSection.removeAllViews()
        when (service) {
            RecognitionService.WHISPER -> addWhisperDownloadSection()
            RecognitionService.GIGACHAT -> {
                val notice = TextView(this).apply {
                    text = "Если интернет недоступен, то текст не обрабатывается и вставится без обработки"
                    textSize = 13f
                    setPadding(0, 0, 0, 12)
                }
                dynamicSection.addView(notice)
                // The key field is added before the model spinner, so the section shows a notice,
                // then the key, then the model.
                addApiKeyField(service)
                addEnumModelSpinner("Модель", GigaChatModel.values(), { it.label }, SettingsStore.getGigaChatModel(this))
            }
            RecognitionService.GROK -> {
                addApiKeyField(service)
                addEnumModelSpinner("Модель", GrokModel.values(), { it.label }, SettingsStore.getGrokModel(this))
            }
            RecognitionService.GOOGLE -> {
                dynamicSection.addView(TextView(this).apply {
                    text =
                        "Стандартное распознавание речи Google (то же, что используется по умолчанию в Android) — " +
                            "без ключа, без стилизации, только сам результат распознавания как есть. " +
                            "У этого варианта нет выбора модели — Android не даёт такой настройки."
                    textSize = 13f
                    setPadding(0, 0, 0, 12)
                })
            }
            RecognitionService.GEMINI -> {
                addApiKeyField(service)
                addEnumModelSpinner("Модель", GeminiModel.values(), { it.label }, SettingsStore.getGeminiModel(this))
            }
            RecognitionService.POLZA_AI -> {
                val notice = TextView(this).apply {
                    text = "Polza.ai — доступ к разным нейросетям (GPT, Claude, Gemini, DeepSeek и др.) " +
                        "по единому ключу. Сама речь распознаётся через Google (как и у ГигаЧата), " +
                        "выбранная модель только расставляет регистр и пунктуацию " +
                        "(или применяет выбранный стиль). Если интернет недоступен, то текст не " +
                        "обрабатывается и вставится без обработки."
                    textSize = 13f
                    setPadding(0, 0, 0, 12)
                }
                dynamicSection.addView(notice)
                addPolzaAiSection()
            }
            RecognitionService.GIGAAM -> addGigaAmSection()
        }
    }

    /**
     * Adds a label and a masked text field holding the stored key. Callers pass GIGACHAT, GROK,
     * GEMINI or POLZA_AI, and every other value falls to the Grok key in the else branch.
     */
    private fun addApiKeyField(service: RecognitionService) {
        dynamicSection.addView(TextView(this).apply {
            text = "API-ключ"
            setPadding(0, 0, 0, 4)
        })
        val current = when (service) {
            RecognitionService.GIGACHAT -> SettingsStore.getGigaChatApiKey(this)
            RecognitionService.GEMINI -> SettingsStore.getGeminiApiKey(this)
            RecognitionService.POLZA_AI -> SettingsStore.getPolzaAiApiKey(this)
            else -> SettingsStore.getGrokApiKey(this)
        }
        dynamicSection.addView(EditText(this).apply {
            id = apiKeyInputId
            // The password variation shows dots instead of the typed key.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(current)
            contentDescription = "API-ключ, вводимый текст скрывается точками"
        })
    }

    /**
     * Builds a labelled spinner over any options array, shown through optionLabel. Every spinner
     * built here gets modelSpinnerId, so each section holds at most one of them.
     */
    private fun <T> addEnumModelSpinner(
        label: String,
        options: Array<T>,
        optionLabel: (T) -> String,
        current: T
    ) {
        dynamicSection.addView(TextView(this).apply {
            text = label
            setPadding(0, 12, 0, 4)
        })
        dynamicSection.addView(Spinner(this).apply {
            id = modelSpinnerId
            adapter = ArrayAdapter(
                this@RecognitionSettingsActivity,
                android.R.layout.simple_spinner_item,
                options.map(optionLabel)
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            // If the stored value is not in options, indexOf gives -1 and the first option is
            // selected. Saving then stores that first option.
            val idx = options.indexOf(current)
            setSelection(if (idx >= 0) idx else 0)
        })
    }

    /**
     * Builds the key field, a model spinner filled from the fallback list, and a refresh button
     * with a status line. The refresh button fetches the model list from the server with the key
     * now typed.
     */
    private fun addPolzaAiSection() {
        addApiKeyField(RecognitionService.POLZA_AI)
        dynamicSection.addView(TextView(this).apply {
            text = "Модель"
            setPadding(0, 12, 0, 4)
        })
        val spinner = Spinner(this).apply {
            id = polzaAiModelSpinnerId
        }
        val currentId = SettingsStore.getPolzaAiModelId(this)
        // Starts from the fallback list each time the section is built, so a list fetched earlier
        // is not kept after switching services.
        val options = PolzaAiClient.FALLBACK_MODELS.toMutableList()
        // Сохранённая id может отсутствовать в запасном списке — тогда добавляем её как есть,
        // чтобы не сбрасывать выбор тихо.
        if (options.none { it.id == currentId }) {
            // If the stored id is not in the list, a model whose name and id both equal it is
            // inserted at index 0. It is then the one selected, and Save writes the same id back.
            options.add(0, PolzaAiModel(currentId, currentId))
        }
        // Assigned before the spinner is filled, so the list and the adapter hold the same order.
        polzaAiModelOptions = options
        fillPolzaAiSpinner(spinner, options, currentId)
        dynamicSection.addView(spinner)

        val refreshButton = Button(this).apply { text = "Обновить список моделей" }
        val refreshStatus = TextView(this).apply {
            text =
                "Показан запасной список — нажмите \"Обновить список моделей\", чтобы получить актуальный с сервера."
            textSize = 13f
            setPadding(0, 4, 0, 0)
        }
        refreshButton.setOnClickListener {
            // Uses the key in the field, which may not be saved yet, not the stored one.
            val key = dynamicSection.findViewById<EditText>(apiKeyInputId)?.text?.toString().orEmpty()
            if (key.isBlank()) {
                Toast.makeText(this, "Сначала введите API-ключ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button stays disabled until the callback runs, so only one request is in flight
            // from this button.
            refreshButton.isEnabled = false
            refreshStatus.text = "Запрашиваю список моделей…"
            PolzaAiClient.fetchModels(key) { models, error ->
                refreshButton.isEnabled = true
                // A reply that arrives after another service was shown belongs to a spinner that is gone.
                if (spinner.parent == null) return@fetchModels
                if (models != null) {
                    // Выбор переносится по id, а не по индексу: порядок нового списка может отличаться.
                    val previousId = polzaAiModelOptions.getOrNull(spinner.selectedItemPosition)?.id
                    polzaAiModelOptions = models
                    // previousId is null only when the old list had no valid position. Then the id
                    // stored when the section was built is used, and an id missing from the new
                    // list selects index 0.
                    fillPolzaAiSpinner(spinner, models, previousId ?: currentId)
                    refreshStatus.text = "Список обновлён: ${models.size} моделей"
                } else {
                    // If fetchModels gives neither models nor an error text, a generic message is
                    // shown.
                    refreshStatus.text = "Не удалось обновить список: ${error ?: "неизвестная ошибка"}"
                }
            }
        }
        dynamicSection.addView(refreshButton)
        dynamicSection.addView(refreshStatus)
    }

    /**
     * Setting a new adapter replaces the old selection, so the model is picked again by id. If no
     * option has selectedId, or it is null, index 0 is selected. Callers also assign the same list
     * to polzaAiModelOptions.
     */
    internal fun fillPolzaAiSpinner(
        spinner: Spinner,
        options: List<PolzaAiModel>,
        selectedId: String?
    ) {
        spinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            options.map { it.name }
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        val selectedIndex = options.indexOfFirst { it.id == selectedId }
        spinner.setSelection(if (selectedIndex >= 0) selectedIndex else 0)
    }

    /**
     * For each Whisper option, adds a radio button, a status line, a load button and a delete
     * button. All of them go into one RadioGroup, and the buttons act on disk at once. Only which
     * option is active waits for Save.
     */
    private fun addWhisperDownloadSection() {
        dynamicSection.addView(TextView(this).apply {
            text = "Какая модель используется для распознавания — выбирается ниже. " +
                "Каждую нужно сначала скачать (если ещё не скачана), а какая из скачанных активна — " +
                "выбор сохраняется общей кнопкой \"Сохранить\" внизу экрана. " +
                "Отдельного выпадающего списка здесь нет — выбор совмещён с управлением " +
                "загрузкой/удалением файлов моделей ниже."
            textSize = 13f
            setPadding(0, 0, 0, 12)
        })

        // Created first but given its text and added only after the group, so it appears below
        // every model block.
        val disclaimerView = TextView(this)
        val recognitionRadioGroup = RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL
        }
        val radioButtons = mutableMapOf<WhisperModelOption, RadioButton>()
        // Read once. The radio for this option is checked after the loop has built all the
        // buttons.
        val selectedOption = SettingsStore.getWhisperModelOption(this)
        WhisperModelOption.values().forEach { option ->
            val statusView = TextView(this).apply {
                text = statusLabel(option)
                textSize = 13f
                setPadding(32, 0, 0, 4) // отступ под радиокнопкой, как подпись к ней
            }
            val loadButton = Button(this).apply {
                text = if (WhisperModelManager.isModelDownloaded(this@RecognitionSettingsActivity, option))
                    "Загрузить заново" else "Загрузить"
            }
            val deleteModelButton = Button(this).apply {
                text = "Удалить скачанную модель"
                isEnabled = WhisperModelManager.isModelDownloaded(this@RecognitionSettingsActivity, option)
            }
            // The button is disabled while a download runs. onProgress writes the percentage into
            // its label, and onComplete enables it again and sets the label from the result.
            loadButton.setOnClickListener {
                loadButton.isEnabled = false
                Toast.makeText(this, "Загрузка началась…", Toast.LENGTH_SHORT).show()
                WhisperModelManager.download(this, option, onProgress = { percent ->
                    loadButton.text = "Загрузка… $percent%"
                }, onComplete = { success, message ->
                    loadButton.isEnabled = true
                    if (success) {
                        loadButton.text = "Загрузить заново"
                        statusView.text = statusLabel(option)
                        deleteModelButton.isEnabled = true
                        Toast.makeText(this, "Модель \"${option.label}\" загружена", Toast.LENGTH_SHORT).show()
                    } else {
                        // On failure the label goes back to the first-download text, and the
                        // status line and delete button are left as they were.
                        loadButton.text = "Загрузить"
                        Toast.makeText(this, "Ошибка загрузки: $message", Toast.LENGTH_LONG).show()
                    }
                })
            }
            deleteModelButton.setOnClickListener {
                // deleteModel reports success as a Boolean. On false, the labels and buttons stay
                // unchanged and only a toast is shown.
                if (WhisperModelManager.deleteModel(this, option)) {
                    statusView.text = statusLabel(option)
                    loadButton.text = "Загрузить"
                    deleteModelButton.isEnabled = false
                    Toast.makeText(this, "Модель \"${option.label}\" удалена", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Не удалось удалить файл модели", Toast.LENGTH_SHORT).show()
                }
            }
            val radioButton = RadioButton(this).apply {
                text = "${option.label} (${option.sizeLabel})"
                // RadioGroup tracks which button is checked by view id, so each generated id keeps
                // the buttons distinct.
                id = View.generateViewId()
            }
            radioButtons[option] = radioButton
            recognitionRadioGroup.addView(radioButton)
            recognitionRadioGroup.addView(statusView)
            recognitionRadioGroup.addView(loadButton)
            recognitionRadioGroup.addView(deleteModelButton)
        }
        // If the stored option has no button, nothing is checked, and Save keeps the stored
        // option.
        radioButtons[selectedOption]?.isChecked = true
        dynamicSection.addView(recognitionRadioGroup)
        // Published after the group is complete, so the Save handler reads exactly these buttons.
        whisperModelRadioButtons = radioButtons
        disclaimerView.text = "Только для устройств arm64 (большинство современных телефонов). " +
            "На эмуляторе x86 распознавание работать не будет. Обе модели качаются с вашей папки " +
            "на Яндекс.Диске; если там не найдутся или загрузка сорвётся — автоматически " +
            "подключается официальный репозиторий Hugging Face как резерв (\"улучшенная\" модель " +
            "тяжелее, ~466 МБ, дольше грузится)."
        disclaimerView.textSize = 13f
        disclaimerView.setPadding(0, 16, 0, 0)
        dynamicSection.addView(disclaimerView)
    }

    /**
     * Same pattern as one Whisper block, but for a single GigaAM model with no radio. Download
     * state is read once to set the first labels.
     */
    private fun addGigaAmSection() {
        dynamicSection.addView(TextView(this).apply {
            text = "GigaAM v3 — русская офлайн-модель Сбера: работает без интернета " +
                "и сама ставит знаки препинания и заглавные буквы. Только русский язык, " +
                "стилизация не применяется. Модель (~215 МБ) нужно сначала скачать."
            textSize = 13f
            setPadding(0, 0, 0, 12)
        })
        val statusView = TextView(this).apply {
            text = gigaAmStatus()
            textSize = 13f
            setPadding(0, 0, 0, 4)
        }
        val isDownloaded = GigaAmModelManager.isModelDownloaded(this)
        val loadButton = Button(this).apply {
            text = if (isDownloaded) "Загрузить заново" else "Загрузить"
        }
        val deleteButton = Button(this).apply {
            text = "Удалить скачанную модель"
            isEnabled = isDownloaded
        }
        loadButton.setOnClickListener {
            loadButton.isEnabled = false
            Toast.makeText(this, "Загрузка началась…", Toast.LENGTH_SHORT).show()
            GigaAmModelManager.download(this, onProgress = { percent ->
                loadButton.text = "Загрузка… $percent%"
            }, onComplete = { success, message ->
                loadButton.isEnabled = true
                if (success) {
                    loadButton.text = "Загрузить заново"
                    statusView.text = gigaAmStatus()
                    deleteButton.isEnabled = true
                    Toast.makeText(this, "Модель GigaAM загружена", Toast.LENGTH_SHORT).show()
                } else {
                    // Checks the disk again after a failed download. A model that was already
                    // present keeps the re-download label, and a missing one gets the
                    // first-download label.
                    loadButton.text = if (GigaAmModelManager.isModelDownloaded(this)) "Загрузить заново" else "Загрузить"
                    Toast.makeText(this, "Ошибка загрузки: $message", Toast.LENGTH_LONG).show()
                }
            })
        }
        deleteButton.setOnClickListener {
            if (GigaAmModelManager.deleteModel(this)) {
                statusView.text = gigaAmStatus()
                loadButton.text = "Загрузить"
                deleteButton.isEnabled = false
                Toast.makeText(this, "Модель GigaAM удалена", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Не удалось удалить файлы модели", Toast.LENGTH_SHORT).show()
            }
        }
        dynamicSection.addView(statusView)
        dynamicSection.addView(loadButton)
        dynamicSection.addView(deleteButton)
    }

    /**
     * Checks the disk on every call, so after a load or delete the status line shows the current
     * file state.
     */
    internal fun gigaAmStatus(): String =
        if (GigaAmModelManager.isModelDownloaded(this)) "Модель загружена" else "Модель не загружена"

    internal fun statusLabel(option: WhisperModelOption): String =
        if (WhisperModelManager.isModelDownloaded(this, option)) "Модель загружена" else "Модель не загружена"

    /**
     * Loads the second-gesture checkbox and the silence timeout. The timeout field is enabled only
     * while the checkbox is unchecked, both at setup and on every change.
     */
    private fun setupAutoInsertControls() {
        findViewById<CheckBox>(R.id.insertOnSecondGestureCheck).isChecked =
            SettingsStore.isInsertOnSecondGesture(this)

        val silenceInput = findViewById<EditText>(R.id.silenceTimeoutInput)
        silenceInput.setText(SettingsStore.getAutoInsertSilenceMs(this).toString())
        silenceInput.isEnabled =
            !findViewById<CheckBox>(R.id.insertOnSecondGestureCheck).isChecked

        findViewById<CheckBox>(R.id.insertOnSecondGestureCheck).setOnCheckedChangeListener { _, checked ->
            silenceInput.isEnabled = !checked
        }
    }

    private fun saveAutoInsertControls() {
        SettingsStore.setInsertOnSecondGesture(
            this,
            findViewById<CheckBox>(R.id.insertOnSecondGestureCheck).isChecked
        )

        // Trims first, so " 1500 " parses to 1500 and is saved. The field is read even while
        // disabled.
        val rawValue = findViewById<EditText>(R.id.silenceTimeoutInput).text.toString().trim()
        val ms = rawValue.toIntOrNull()
        // A blank field saves nothing and shows no toast. A non-number such as "1.5s" keeps the
        // old timeout and shows a toast, but the screen still saves and closes.
        if (ms != null) {
            SettingsStore.setAutoInsertSilenceMs(this, ms)
        } else if (rawValue.isNotBlank()) {
            Toast.makeText(this, "Тайм-аут не сохранён: введите число", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fills the style spinner from TextStyle.values() and selects the stored style. styleOptions
     * keeps that array so positions map back to styles.
     */
    private fun setupStyleSpinner() {
        styleSpinner = findViewById(R.id.styleSpinner)
        styleOptions = TextStyle.values()
        styleSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            styleOptions.map { it.label }
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        val current = SettingsStore.getTextStyle(this)
        styleSpinner.setSelection(styleOptions.indexOf(current))
    }

    private fun saveStyleSelection() {
        // Position n is styleOptions[n], because the adapter was built from styleOptions in the
        // same order.
        val selected = styleOptions[styleSpinner.selectedItemPosition]
        SettingsStore.setTextStyle(this, selected)
    }
}
