/*
 * Supplies the app's user-facing text in four languages and converts screens to and from route
 * strings. Every translated label goes through t, which picks a language table and then a key
 * inside it. The helpers for roles, driver statuses and map-centering modes call t, apart from a
 * few strings they hold inline. appScreenToRoute and routeToAppScreen work as a pair: a screen is
 * written as a route string and read back, and any route that cannot be recognised falls back to
 * the login screen. Nothing here keeps state, so every function is a pure lookup.
 */
package cz.valbetia.app

/**
 * Looks up a label in two steps: the outer when picks the language table, then the inner when
 * picks the key. If a key is missing from a table, the key string itself is returned instead of
 * throwing, so a typo or a new key shows up on screen as raw text, for example t(EN, "foo") gives
 * "foo". A new key must be added to all four tables, or some languages will show the raw key. Some
 * values contain a newline, for example t(EN, "shift_end") gives "End\nshift", so callers must
 * allow two-line text.
 */
internal fun t(language: AppLanguage, key: String): String = when (language) {
    // Czech table. Its "login_note" value comes from a private constant below rather than a
    // literal, so that build label sits beside the other languages' versions and can be changed in
    // one place.
    AppLanguage.CS -> when (key) {
        "login_title" -> "Movalo přihlášení"
        "login_subtitle" -> "Přihlášení do nativní appky (driver/customer)."
        "login_btn" -> "Přihlásit"
        "back_to_login" -> "Zpět na přihlášení"
        "login_note" -> AA_INTERNAL_VERSION_LABEL_CS
        "empty_fields" -> "Vyplňte e-mail i heslo."
        "role_choose" -> "Chcete se přihlásit jako:"
        "role_driver" -> "Řidič"
        "role_customer" -> "Cestující"
        "customer_home_title" -> "Přihlášeno jako cestující"
        "customer_home_subtitle" -> "Nativní customer flow bude v dalším kroku."
        "settings" -> "Nastavení"
        "settings_user" -> "Nastavení uživatele"
        "settings_close_menu" -> "Zavřít menu"
        "settings_friends" -> "Nastavení přátel"
        "settings_rides" -> "Jízdy a statistiky"
        "settings_language" -> "Jazyk"
        "settings_user_unknown" -> "Neznámý uživatel"
        "settings_company" -> "Firemní nastavení"
        "settings_back_to_root" -> "Zpět do nastavení"
        "settings_demo_decline" -> "Demo: Důvody zrušení"
        "settings_demo_incoming" -> "Demo: Nová objednávka"
        "settings_app" -> "Nastavení aplikace"
        "settings_logout_root" -> "Odhlásit se"
        "logout" -> "Odhlásit"
        "theme" -> "Barevné téma"
        "theme_auto" -> "Automaticky"
        "theme_light" -> "Světlé"
        "theme_dark" -> "Tmavé"
        "lang" -> "Jazyk"
        "lang_hint" -> "Jazyk aplikace"
        "map" -> "Mapa"
        "status_offline" -> "Vypnuto"
        "status_available" -> "Dostupný"
        "status_busy" -> "Obsazený"
        "status_click_cycle" -> "(klik přepíná)"
        "incoming_order" -> "Nová objednávka"
        "accept" -> "Přijmout"
        "decline" -> "Odmítnout"
        "decline_reason_title" -> "Důvod odmítnutí?"
        "decline_bad_12h" -> "Špatné chování zákazníka (12h blokace)"
        "decline_bad_perm" -> "Špatné chování zákazníka (trvalá blokace)"
        "decline_danger" -> "Nebezpečná oblast"
        "decline_req" -> "Cestující požádal o zrušení (30s)"
        "shift" -> "Směna"
        "shift_end" -> "Ukončit\nsměnu"
        "password" -> "Heslo"
        "email" -> "E-mail"
        "back" -> "Zpět"
        "save" -> "Uložit"
        "nav_pref" -> "Preferovaná navigace"
        "nav_google" -> "Google"
        "nav_waze" -> "Waze"
        "nav_mapy" -> "Mapy.com"
        "map_hide_radius" -> "Skryj radius"
        "map_show_radius" -> "Zobraz radius"
        "center_driver" -> "Na řidiče"
        "center_aura" -> "Na auru"
        "center_nav" -> "Navigace"
        "center_free" -> "Volný pohyb"
        "map_local_zone" -> "Aktuální oblast"
        "driver_map_placeholder" -> "Mapa / dispatch prostor (driver)\nStav:"
        "qr_menu" -> "QR menu"
        "qr_payment" -> "QR platba"
        "qr_direct" -> "Přímá jízda"
        "qr_invite" -> "Pozvat uživatele"
        "qr_noapp" -> "Zákazník bez aplikace"
        "qr_invoice" -> "Odeslat fakturu e-mailem"
        "other" -> "Ostatní"
        "cancel" -> "Zrušit"
        "web_only_title_prefix" -> "Role"
        "web_only_title_suffix" -> "je dostupná jen na webu/PC."
        "web_only_subtitle" -> "Použijte webovou administraci/fleet."
        else -> key
    }
    // English table, with the same key set as the Czech one. The three navigation option names are
    // identical in every language, but each table still needs its own entries for them, because a
    // missing entry would fall through to returning the key.
    AppLanguage.EN -> when (key) {
        "login_title" -> "Movalo Login"
        "login_subtitle" -> "Native app login (driver/customer)."
        "login_btn" -> "Sign in"
        "back_to_login" -> "Back to login"
        "login_note" -> AA_INTERNAL_VERSION_LABEL_EN
        "empty_fields" -> "Fill in both email and password."
        "role_choose" -> "Sign in as:"
        "role_driver" -> "Driver"
        "role_customer" -> "Passenger"
        "customer_home_title" -> "Signed in as passenger"
        "customer_home_subtitle" -> "Native customer flow comes next."
        "settings" -> "Settings"
        "settings_user" -> "User settings"
        "settings_close_menu" -> "Close menu"
        "settings_friends" -> "Friends settings"
        "settings_rides" -> "Rides & statistics"
        "settings_language" -> "Language"
        "settings_user_unknown" -> "Unknown user"
        "settings_company" -> "Company settings"
        "settings_back_to_root" -> "Back to settings"
        "settings_demo_decline" -> "Demo: Decline reasons"
        "settings_demo_incoming" -> "Demo: Incoming order"
        "settings_app" -> "App settings"
        "settings_logout_root" -> "Log out"
        "logout" -> "Log out"
        "theme" -> "Theme"
        "theme_auto" -> "Auto"
        "theme_light" -> "Light"
        "theme_dark" -> "Dark"
        "lang" -> "Language"
        "lang_hint" -> "App language"
        "map" -> "Map"
        "status_offline" -> "Offline"
        "status_available" -> "Available"
        "status_busy" -> "Busy"
        "status_click_cycle" -> "(tap cycles)"
        "incoming_order" -> "Incoming order"
        "accept" -> "Accept"
        "decline" -> "Decline"
        "decline_reason_title" -> "Decline reason?"
        "decline_bad_12h" -> "Passenger misconduct (12h block)"
        "decline_bad_perm" -> "Passenger misconduct (permanent block)"
        "decline_danger" -> "Dangerous area"
        "decline_req" -> "Passenger requested cancellation (30s)"
        "shift" -> "Shift"
        "shift_end" -> "End\nshift"
        "password" -> "Password"
        "email" -> "Email"
        "back" -> "Back"
        "save" -> "Save"
        "nav_pref" -> "Preferred navigation"
        "nav_google" -> "Google"
        "nav_waze" -> "Waze"
        "nav_mapy" -> "Mapy.com"
        "map_hide_radius" -> "Hide radius"
        "map_show_radius" -> "Show radius"
        "center_driver" -> "On driver"
        "center_aura" -> "On aura"
        "center_nav" -> "Navigation"
        "center_free" -> "Free move"
        "map_local_zone" -> "Current area"
        "driver_map_placeholder" -> "Map / dispatch area (driver)\nStatus:"
        "qr_menu" -> "QR menu"
        "qr_payment" -> "QR payment"
        "qr_direct" -> "Direct ride"
        "qr_invite" -> "Invite user"
        "qr_noapp" -> "No-app customer"
        "qr_invoice" -> "Send invoice by email"
        "other" -> "Other"
        "cancel" -> "Cancel"
        "web_only_title_prefix" -> "Role"
        "web_only_title_suffix" -> "is available only on web/PC."
        "web_only_subtitle" -> "Use the web admin/fleet."
        else -> key
    }
    // Russian table. When editing any table, keep its key list in step with the other three, since
    // t gives no warning when a key is missing.
    AppLanguage.RU -> when (key) {
        "login_title" -> "Вход Movalo"
        "login_subtitle" -> "Вход в нативное приложение (водитель/пассажир)."
        "login_btn" -> "Войти"
        "back_to_login" -> "Назад к входу"
        "login_note" -> AA_INTERNAL_VERSION_LABEL_RU
        "empty_fields" -> "Введите e-mail и пароль."
        "role_choose" -> "Войти как:"
        "role_driver" -> "Водитель"
        "role_customer" -> "Пассажир"
        "customer_home_title" -> "Вход как пассажир"
        "customer_home_subtitle" -> "Нативный поток пассажира будет следующим."
        "settings" -> "Настройки"
        "settings_user" -> "Настройки пользователя"
        "settings_close_menu" -> "Закрыть меню"
        "settings_friends" -> "Настройки друзей"
        "settings_rides" -> "Поездки и статистика"
        "settings_language" -> "Язык"
        "settings_user_unknown" -> "Неизвестный пользователь"
        "settings_company" -> "Настройки компании"
        "settings_back_to_root" -> "Назад в настройки"
        "settings_demo_decline" -> "Демо: Причины отказа"
        "settings_demo_incoming" -> "Демо: Новый заказ"
        "settings_app" -> "Настройки приложения"
        "settings_logout_root" -> "Выйти"
        "logout" -> "Выйти"
        "theme" -> "Тема"
        "theme_auto" -> "Авто"
        "theme_light" -> "Светлая"
        "theme_dark" -> "Тёмная"
        "lang" -> "Язык"
        "lang_hint" -> "Язык приложения"
        "map" -> "Карта"
        "status_offline" -> "Выключен"
        "status_available" -> "Доступен"
        "status_busy" -> "Занят"
        "status_click_cycle" -> "(тап переключает)"
        "incoming_order" -> "Новый заказ"
        "accept" -> "Принять"
        "decline" -> "Отклонить"
        "decline_reason_title" -> "Причина отмены поездки"
        "decline_bad_12h" -> "Плохое поведение пассажира (блок 12ч)"
        "decline_bad_perm" -> "Плохое поведение пассажира (постоянный блок)"
        "decline_danger" -> "Опасная зона"
        "decline_req" -> "Пассажир попросил отмену (30с)"
        "shift" -> "Смена"
        "shift_end" -> "Завершить\nсмену"
        "password" -> "Пароль"
        "email" -> "E-mail"
        "back" -> "Назад"
        "save" -> "Сохранить"
        "nav_pref" -> "Предпочитаемая навигация"
        "nav_google" -> "Google"
        "nav_waze" -> "Waze"
        "nav_mapy" -> "Mapy.com"
        "map_hide_radius" -> "Скрыть радиус"
        "map_show_radius" -> "Показать радиус"
        "center_driver" -> "На водителя"
        "center_aura" -> "На ауру"
        "center_nav" -> "Навигация"
        "center_free" -> "Свободно"
        "map_local_zone" -> "Текущая зона"
        "driver_map_placeholder" -> "Карта / диспетчер (водитель)\nСтатус:"
        "qr_menu" -> "QR меню"
        "qr_payment" -> "QR оплата"
        "qr_direct" -> "Прямая поездка"
        "qr_invite" -> "Пригласить пользователя"
        "qr_noapp" -> "Клиент без приложения"
        "qr_invoice" -> "Отправить счет на e-mail"
        "other" -> "Другое"
        "cancel" -> "Отмена"
        "web_only_title_prefix" -> "Роль"
        "web_only_title_suffix" -> "доступна только в веб/ПК."
        "web_only_subtitle" -> "Используйте веб-админку/fleet."
        else -> key
    }
    // Ukrainian table. The outer when has no else branch, so it must cover every AppLanguage
    // value. Adding a language therefore fails to compile until a table is added here and a branch
    // is added in mapCenterModeLabel.
    AppLanguage.UK -> when (key) {
        "login_title" -> "Вхід Movalo"
        "login_subtitle" -> "Вхід до нативного застосунку (водій/пасажир)."
        "login_btn" -> "Увійти"
        "back_to_login" -> "Назад до входу"
        "login_note" -> AA_INTERNAL_VERSION_LABEL_UK
        "empty_fields" -> "Заповніть e-mail і пароль."
        "role_choose" -> "Увійти як:"
        "role_driver" -> "Водій"
        "role_customer" -> "Пасажир"
        "customer_home_title" -> "Вхід як пасажир"
        "customer_home_subtitle" -> "Нативний потік пасажира буде наступним."
        "settings" -> "Налаштування"
        "settings_user" -> "Налаштування користувача"
        "settings_close_menu" -> "Закрити меню"
        "settings_friends" -> "Налаштування друзів"
        "settings_rides" -> "Поїздки та статистика"
        "settings_language" -> "Мова"
        "settings_user_unknown" -> "Невідомий користувач"
        "settings_company" -> "Налаштування компанії"
        "settings_back_to_root" -> "Назад до налаштувань"
        "settings_demo_decline" -> "Демо: Причини відмови"
        "settings_demo_incoming" -> "Демо: Нове замовлення"
        "settings_app" -> "Налаштування застосунку"
        "settings_logout_root" -> "Вийти"
        "logout" -> "Вийти"
        "theme" -> "Тема"
        "theme_auto" -> "Авто"
        "theme_light" -> "Світла"
        "theme_dark" -> "Темна"
        "lang" -> "Мова"
        "lang_hint" -> "Мова застосунку"
        "map" -> "Мапа"
        "status_offline" -> "Вимкнено"
        "status_available" -> "Доступний"
        "status_busy" -> "Зайнятий"
        "status_click_cycle" -> "(тап перемикає)"
        "incoming_order" -> "Нове замовлення"
        "accept" -> "Прийняти"
        "decline" -> "Відхилити"
        "decline_reason_title" -> "Причина скасування поїздки"
        "decline_bad_12h" -> "Погана поведінка пасажира (блок 12г)"
        "decline_bad_perm" -> "Погана поведінка пасажира (постійний блок)"
        "decline_danger" -> "Небезпечна зона"
        "decline_req" -> "Пасажир попросив скасування (30с)"
        "shift" -> "Зміна"
        "shift_end" -> "Завершити\nзміну"
        "password" -> "Пароль"
        "email" -> "E-mail"
        "back" -> "Назад"
        "save" -> "Зберегти"
        "nav_pref" -> "Бажана навігація"
        "nav_google" -> "Google"
        "nav_waze" -> "Waze"
        "nav_mapy" -> "Mapy.com"
        "map_hide_radius" -> "Сховати радіус"
        "map_show_radius" -> "Показати радіус"
        "center_driver" -> "На водія"
        "center_aura" -> "На ауру"
        "center_nav" -> "Навігація"
        "center_free" -> "Вільний рух"
        "map_local_zone" -> "Поточна зона"
        "driver_map_placeholder" -> "Мапа / диспетчер (водій)\nСтатус:"
        "qr_menu" -> "QR меню"
        "qr_payment" -> "QR оплата"
        "qr_direct" -> "Пряма поїздка"
        "qr_invite" -> "Запросити користувача"
        "qr_noapp" -> "Клієнт без застосунку"
        "qr_invoice" -> "Надіслати рахунок на e-mail"
        "other" -> "Інше"
        "cancel" -> "Скасувати"
        "web_only_title_prefix" -> "Роль"
        "web_only_title_suffix" -> "доступна лише у веб/ПК."
        "web_only_subtitle" -> "Використовуйте веб-адмінку/fleet."
        else -> key
    }
}

/**
 * Only DRIVER and CUSTOMER are translated through t. FLEET and ADMIN return the same fixed English
 * words whatever the language. The when has no else branch, so a new UserRole value will not
 * compile until it is mapped here.
 */
internal fun roleLabel(role: UserRole, language: AppLanguage): String = when (role) {
    UserRole.DRIVER -> t(language, "role_driver")
    UserRole.CUSTOMER -> t(language, "role_customer")
    UserRole.FLEET -> "Fleet"
    UserRole.ADMIN -> "Admin"
}

/**
 * Maps each driver status to its "status_*" key. For example, BUSY in CS goes through t and gives
 * the Czech "busy" text. The when covers every DriverStatus, so a new status needs both a branch
 * here and keys in all four tables.
 */
internal fun statusLabel(status: DriverStatus, language: AppLanguage): String = when (status) {
    DriverStatus.AVAILABLE -> t(language, "status_available")
    DriverStatus.BUSY -> t(language, "status_busy")
    DriverStatus.OFFLINE -> t(language, "status_offline")
}

/**
 * Returns a single glyph for each centering mode that does not depend on the language, so one icon
 * set serves every locale. FREE is shown as a plain question mark. The two route modes use
 * opposite-pointing arrows.
 */
internal fun mapCenterModeIcon(mode: MapCenterMode): String = when (mode) {
    MapCenterMode.FREE -> "?"
    MapCenterMode.DRIVER -> "◎"   // target
    MapCenterMode.AURA -> "◉"
    MapCenterMode.NAVIGATION -> "➤"
    MapCenterMode.CURRENT_ROUTE -> "⇢"
    MapCenterMode.FULL_ROUTE -> "⇠"
}

/**
 * The first four modes read their text through t. CURRENT_ROUTE and FULL_ROUTE have no keys in t's
 * tables, so their text is written inline for each language. Their inner whens also cover every
 * AppLanguage value with no else branch, which is why a new language must be added here as well as
 * in t.
 */
internal fun mapCenterModeLabel(mode: MapCenterMode, language: AppLanguage): String = when (mode) {
    MapCenterMode.FREE -> t(language, "center_free")
    MapCenterMode.DRIVER -> t(language, "center_driver")
    MapCenterMode.AURA -> t(language, "center_aura")
    MapCenterMode.NAVIGATION -> t(language, "center_nav")
    MapCenterMode.CURRENT_ROUTE -> when (language) {
        AppLanguage.CS -> "Aktuální trasa"
        AppLanguage.EN -> "Current route"
        AppLanguage.RU -> "Текущий маршрут"
        AppLanguage.UK -> "Поточний маршрут"
    }
    MapCenterMode.FULL_ROUTE -> when (language) {
        AppLanguage.CS -> "Celá trasa"
        AppLanguage.EN -> "Full route"
        AppLanguage.RU -> "Весь маршрут"
        AppLanguage.UK -> "Повний маршрут"
    }
}

/**
 * Encodes a screen as a route string. Screens that carry no data use a fixed word. RoleChooser
 * appends its roles' enum names joined by commas, in the set's iteration order: {DRIVER, CUSTOMER}
 * becomes "roleChooser:DRIVER,CUSTOMER". WebOnlyRole appends its label unchanged, with no
 * escaping. Any change to these prefixes or separators must be mirrored in routeToAppScreen.
 */
internal fun appScreenToRoute(screen: AppScreen): String = when (screen) {
    AppScreen.Login -> "login"
    AppScreen.DriverHome -> "driver"
    AppScreen.CustomerHome -> "customer"
    is AppScreen.RoleChooser -> "roleChooser:${screen.roles.joinToString(",") { it.name }}"
    is AppScreen.WebOnlyRole -> "webOnly:${screen.roleLabel}"
}

/**
 * Decodes a route back into a screen. Exact matches for the three fixed routes are checked first,
 * then the two prefixes. Any other string, including an empty one, gives Login. So a malformed
 * route sends the user to the login screen instead of failing.
 */
internal fun routeToAppScreen(route: String): AppScreen = when {
    route == "login" -> AppScreen.Login
    route == "driver" -> AppScreen.DriverHome
    route == "customer" -> AppScreen.CustomerHome
    // Splits the text after the prefix on commas and keeps only the parts that exactly match a
    // UserRole enum name, with case mattering. Unknown names are dropped and duplicates collapse
    // in the set. For example, "roleChooser:DRIVER,foo,DRIVER" gives {DRIVER}. If nothing matches,
    // the chooser defaults to CUSTOMER only. For example, "roleChooser:" splits into one empty
    // part, which matches nothing, so the result is {CUSTOMER}.
    route.startsWith("roleChooser:") -> {
        val parts = route.removePrefix("roleChooser:").split(",")
        val roles = parts.mapNotNull { name -> UserRole.entries.firstOrNull { it.name == name } }.toSet().ifEmpty { setOf(UserRole.CUSTOMER) }
        AppScreen.RoleChooser(roles)
    }
    // Everything after the prefix becomes the role label, so a label made by appScreenToRoute
    // comes back unchanged: WebOnlyRole("Fleet") becomes "webOnly:Fleet" and then
    // WebOnlyRole("Fleet") again. A blank remainder is replaced by a fixed Czech placeholder,
    // whatever language is active, because decoding here takes no language.
    route.startsWith("webOnly:") -> AppScreen.WebOnlyRole(route.removePrefix("webOnly:").ifBlank { "Neznámá" })
    else -> AppScreen.Login
}

/**
 * The build label that t returns for "login_note", one per language. All four share the same build
 * identifier, so when it changes, all four must change together, or the languages will show
 * different versions.
 */
private const val AA_INTERNAL_VERSION_LABEL_CS = "Interní verze: AA 2026-03-15.01"
private const val AA_INTERNAL_VERSION_LABEL_EN = "Internal version: AA 2026-03-15.01"
private const val AA_INTERNAL_VERSION_LABEL_RU = "Внутренняя версия: AA 2026-03-15.01"
/**
 * The Ukrainian label. Like the other three, it is private to this file and is read only through
 * t.
 */
private const val AA_INTERNAL_VERSION_LABEL_UK = "Внутрішня версія: AA 2026-03-15.01"
