/*
 * Maps a transaction's merchant text to a category name. A saved per-merchant rule from TxDao
 * takes precedence, then a match against the owner's names stored in settings, and only then
 * keyword matching over ordered buckets, with the raw message text consulted just for the transfer
 * fallback. Keyword matching works on a trimmed, lowercased merchant, tried with and without a
 * leading gateway prefix and with spaces around "&" collapsed. The top-level forIncome helper
 * reuses the rule and own-name lookups but yields only OWN or null.
 */
package com.norraren

object Categorizer {

    /**
     * The twelve names byKeyword can return; categorize and forIncome can also yield "Own
     * transfer", which is not listed here, and categorize passes through whatever string a saved
     * rule holds.
     */
    val ALL = listOf("Food", "Groceries", "Transport", "Bills", "Shopping", "Health", "Entertainment", "Education", "Cash", "Fees", "Transfer", "Other")

    // Leading payment-gateway / POS processor prefixes that merchants wear
    // (Paymob, Geidea, Fawry, Kashier, Afs, Bm, …) — stripped so the real brand
    // behind them matches the keyword lists.
    private val GATEWAY_PREFIX = Regex(
        """^(?i)(?:paymob[-_ ]?|geidea[e]?[-_ ]?|fawry[-_ ]?|kashier[-_ ]?|afs\s*-\s*|bm\s+)""")

    // Order matters: buckets are checked in insertion order and the first one
    // with a matching keyword wins. A leading space makes a keyword match only at a word's start
    // (" fee" is not found in "coffee").
    private val keywords: LinkedHashMap<String, List<String>> = linkedMapOf(
        "Cash" to listOf("atm", "cash withdrawal", "سحب نقدي", "ماكينة"),
        "Fees" to listOf(" fee", " fees", "مصاريف إدارية", "عمولة", "دمغة", "interest charge"),
        "Education" to listOf("school", "nursery", "preschool", "academy", "alsson",
            "eaco", "bisc", "ais", "cac", "little palms", "littile palms", "university", "college",
            "auc", "guc", "giu", "bue", "aast", "abacus", "udemy", "coursera", "edx", "course", "tuition", "مدرسة", "جامعة", "حضانة", "أكاديمية", "اكاديمية", "دروس", "تعليم"),
        "Health" to listOf("pharm", "ezaby", "el ezaby", "seif", "roushdy", "delmar",
            "19011", "clinic", "hospit", "dar el fouad", "el nada", "magrabi", "al salam",
            "cleopatra", "andalusia", "doctor", "dr.", "dr ", "brush", "salon", "barber",
            "drugerie", "droguerie", "walgreens", "cvs", "lab", "alfa lab", "al borg", "mokhtabar",
            "optical", "optics", "dental", "صيدلية", "عيادة", "مستشفى", "مستشفي", "دكتور", "طبيب", "تحاليل", "معمل", "أشعة", "علاج", "نظارات", "اسنان", "صالون"),
        "Transport" to listOf("didi", "uber", "careem", "swvl", "indrive", "indieve",
            "petrol", "fuel", "بنزين", "chillout", "chill out", "mobil", "total", "totalenergies",
            "shell", "petromin", "wataniya", "emarat misr", "coop", "gas station",
            "sixt", "hertz", "budget rent", "avis", "fit & fix", "fit and fix", "petro", "rehla", "parking",
            "بنزينة", "محطة وطنية", "شل", "موبيل", "توتال", "طاقة", "اوبر", "أوبر", "كريم", "ديدي"),
        "Groceries" to listOf("carrefour", "spinneys", "hyper", "hyperone", "kazyon", "seoudi",
            "saudi", "metro market", "kheir zaman", "خير زمان", "كارفور", "سوبر ماركت", "سوبرماركت",
            "ماركت", "breadfast", "rabbit", "instashop", "gourmet", "mahmoud el far", "mahmoud elfar", "el far", "elfar", "mahmoud", "zahran", "bassem",
            "sunny", "royal house", "lulu", "fathalla", "ragab", "awlad ragab",
            "oscar", "bim", "alfa market", "mido market", "basics market",
            "a 2 z market", "market", "markt", "fruit", "quick 24", "quick24", "akher el", "ankod", "pick n go",
            "بقالة", "تموين", "خضار", "فواكه", "البان", "ألبان"),
        "Food" to listOf("talabat", "elmenus", "mcdonald", "kfc", "hardee", "burger king",
            "buffalo burger", "bazooka", "papa john", "pizza", "domino", "pranzo", "chili",
            "eatery", "grizzly", "butcher", "caizo", "pickl", "sea gull", "trio", "zooba",
            "shawerma", "abou shakra", "abu shakra", "brgr", "brg ", "fuddrucker", "fuddreker",
            "tabali", "peking", "mashwy", "mashwi", "restau", "diner", "bistro", "grill",
            "starbucks", "costa", "cilantro", "beano", "tbs", "bakery", "bread",
            "croissant", "paul", "dunkin", "cinnabon", "tortina", "sale sucre", "salé sucré", "saber", "patisserie", "mulliri",
            "uprising", "brown nose", "espresso", "sip", "caribou", "segafredo", "second cup",
            "cafe", "café", "caf", "coffee", "30 north", "lychee", "ice cream", "gelato",
            "dutch ice cream", "grab n go", "la poire", "poire",
            "bon appetit", "bon appiti", "abu auf", "mandarine", "mandrine",
            "koueider", "kouide", "nola", "krispy kreme", "krispy", "ice edge", "on the run",
            "lolita", "hungerstation", "jahez", "otlob", "مطعم", "كافيه", "قهوة", "كوفي", "طلبات",
            "حلواني", "حلويات", "مخبز", "عصائر", "ايس كريم", "مشويات", "شاورما", "فطائر", "بيتزا", "برجر"),
        "Shopping" to listOf("amazon", "noon", "jumia", "souq", "aliexpress", "shein",
            "zara", "h&m", "h & m", "h m ", "debenhams", "massimo dutti", "bershka", "pull&bear", "pull & bear",
            "stradivarius", "mango", "lc waikiki", "defacto", "tommy", "lacoste", "michael kors",
            "polo", "ralph lauren", "burberry", "nike", "adidas", "puma", "reebok",
            "mothercare", "mother care", "ikea", "elmorshidy", "el morshidy", "morshedy",
            "our kids", "heweya", "hewaya", "hedeya", "hedaya", "heddeya", "elhedaya", "home center",
            "hub furniture", "virgin", "samir & aly", "samir and aly", "s & a", "bakier",
            "alwan", "party station", "marks & spencer", "marks and spencer",
            "bubblzz", "flash technol", "farfetch", "hamleys",
            "ملابس", "أزياء", "مكتبة", "ألعاب", "مفروشات", "أثاث", "سنتر"),
        "Entertainment" to listOf("netflix", "spotify", "shahid", "mbc", "osn", "disney", "youtube",
            "itunes", "apple", "steam", "playstation", "sony", "nintendo", "xbox", "roblox", "pcgame", "game", "cinema",
            "vox", "renaissance", "galaxy", "park", "resort", "ticket", "seaworld",
            "universal", "new giza", "newgiza", "ngsc", "clubliko", "magic planet",
            "air zone", "airzone", "gezira sporting", "shooting club", "heliopolis club",
            "smouha", "wadi degla", "gym", "fitness", "steigenberger", "atletica", "studio",
            "سينما", "نادي", "ملاهي", "مسرح", "العاب", "جيم"),
        "Bills" to listOf("we-", "we ", "vodafone", "orange", "etisalat", "electric", "water",
            "internet", "te data", "tedata", "telecom egypt", "فودافون", "اورنج", "اتصالات",
            "كهرباء", "مياه", "غاز", "fawry", "sahl", "aman", "masary", "valu",
            "prosecut", "traffic", "مرور", "نيابة", "mersal", "sadaka", "kheir",
            "resala", "ormand", "57357", "charity", "تبرع", "صدقة", "زكاة"),
    )

    /**
     * Both the rule lookup and keyword matching use this form, so merchants that differ only in
     * case or surrounding whitespace share one key and one saved rule.
     */
    fun key(merchant: String) = merchant.trim().lowercase()

    /**
     * Returns the first bucket, in keywords order, with a hit on any merchant variant; if none
     * hits, returns "Transfer" or "Other".
     */
    fun byKeyword(merchant: String, raw: String?): String {
        val m = key(merchant)
        // Match on the bare brand too — merchants often arrive with a gateway
        // prefix ("paymob …", "afs - …") in front of the real name.
        val mClean = GATEWAY_PREFIX.replace(m, "")
        // Collapses spacing around "&": "pull  &bear" becomes "pull&bear" and so hits the
        // "pull&bear" keyword even though neither spaced spelling matches.
        val mNorm = "\\s*&\\s*".toRegex().replace(m, "&")
        val mCleanNorm = "\\s*&\\s*".toRegex().replace(mClean, "&")
        // When a gateway prefix was stripped, try the bare name first (Bills
        // excluded) so the merchant behind the gateway wins.
        if (mClean.isNotEmpty() && mClean != m) {
            val bare = listOf(mClean, mCleanNorm)
            for ((cat, keys) in keywords) {
                // Bills is left out here so only a non-Bills bucket can win on the bare name; if
                // none does, the full pass below still checks every bucket, Bills included,
                // against the prefixed text too.
                if (cat == "Bills") continue
                // The leading space added to each candidate lets space-prefixed keywords match at
                // the very start: "fee refund" becomes " fee refund", which contains " fee".
                if (keys.any { k -> bare.any { " $it".contains(k) } }) return cat
            }
        }
        // Candidates are tried together per bucket, so bucket order decides the result, not which
        // variant matched.
        val candidates = listOf(m, mClean, mNorm, mCleanNorm)
        for ((cat, keys) in keywords) {
            if (keys.any { k -> candidates.any { " $it".contains(k) } }) return cat
        }
        // A null raw becomes empty, leaving only the "(person)" and "(own)" markers in the
        // merchant to trigger Transfer.
        val r = raw?.lowercase() ?: ""
        if (r.contains("تحويل") || r.contains("transfer") || m.contains("(person)") || m.contains("(own)"))
            return "Transfer"
        return "Other"
    }

    suspend fun categorize(dao: TxDao, merchant: String, raw: String?): String {
        // Any saved rule wins outright, even over the own-name check; run executes only when the
        // DAO returns null.
        return dao.rule(key(merchant)) ?: run {
            // Returns the same text as OWN, so categorize and forIncome agree on the own-transfer
            // label.
            if (isOwnName(dao, merchant)) "Own transfer" else byKeyword(merchant, raw)
        }
    }

    suspend fun isOwnName(dao: TxDao, merchant: String): Boolean {
        val m = key(merchant)
        // A missing setting gives no names and so false; blank entries are dropped because an
        // empty name would be contained in every merchant.
        val names = dao.setting("ownNames").orEmpty().split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // Substring match, so a stored name "sara" marks "sara ahmed (person)" as the owner's own.
        return names.any { m.contains(it) }
    }
}

const val OWN = "Own transfer"

// Returns OWN when the saved rule or the owner's names mark an incoming transfer as one's own, else null.
suspend fun Categorizer.forIncome(dao: TxDao, merchant: String): String? {
    val rule = dao.rule(key(merchant))
    // Only a rule that is exactly OWN counts; a rule such as "Food" is ignored here and the
    // decision falls to the own-name check.
    if (rule != null && rule == OWN) return rule
    return if (isOwnName(dao, merchant)) OWN else null
}
