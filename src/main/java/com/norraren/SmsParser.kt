package com.norraren

import java.math.BigDecimal

// Parses bank SMS into a transaction. Pure Kotlin, no Android dependencies.
object SmsParser {
    data class Parsed(
        val amountMinor: Long,
        val currency: String,
        val income: Boolean,
        val merchant: String,
        val balanceMinor: Long? = null,
        val card: String? = null,
        val kind: Kind = Kind.PURCHASE,
    )

    // Currency codes/words and amount fragments shared by the regexes below.
    private const val CUR = """EGP|LE|L\.E\.?|جنيه|ج\.م|جم|USD|EUR|GBP|SAR|AED|KWD|QAR"""
    private const val NUM = """[\d,]+(?:\.\d{1,2})?"""
    private val FOREIGN = Regex("""(?i)USD|EUR|GBP|SAR|AED|KWD|QAR""")
    /**
     * A number right after a digit, '-' or '*' is not read as an amount, so masked card digits are
     * skipped.
     */
    private val amount = Regex("""(?i)(?:($CUR)\s*($NUM))|(?:(?<![\d\-*])($NUM)\s*($CUR))""")
    private val otp = Regex("""(?i)otp|one.time|verification|رمز|كلمة السر""")
    // Promo wording always rejects, unless the same message has a concrete completed transaction marker.
    private val promo = Regex("""(?i)احصل عل[ىي]|عروض|خصومات|خصم\s*%?\d+|%\d+\s*خصم|كاش\s*باك|كاشباك|عند شرائك|عند الشراء|في الفترة من|وحتى|بدون فوائد|تطبق الشروط|شروط وأحكام|قسيمة|discount|cashback|special offer|promotional|win up to|apply for|get a loan""")
    private val explicitTx = Regex("""(?i)تم خصم|تم تنفيذ|تم سداد|تم سحب|تم إيداع|تم اضافة|تم إضافة|تمت? عملية|has been used|debited from|credited to|you have spent""")
    private val credit = Regex("""(?i)credited|deposit|received|salary|refund|reversal|استرداد|مرتجع|ايداع|إيداع|اضافة|إضافة|تحويل وارد""")
    private val debit = Regex("""(?i)purchase|debited|has been used|transfer|withdraw|paid|spent|payment|شراء|خصم|تنفيذ تحويل|تحويل لحظي|سحب|دفع""")
    // Merchant name after "at"/"to" or the Arabic equivalents, up to a date, card or currency word or a full stop (a dot inside a name such as B.TECH stays).
    private val merchant = Regex("""(?i)(?:\bat|\bto|لدى|عند|إلى)\s+([^\n]+?)(?:\s+(?:on|using|with|EGP|بتاريخ|يوم|رقم)\b|\.(?!\S)|\n|$)""")
    // Credit card settlements; these are not purchases.
    private val cardPay = Regex("""(?i)credit card payment|card payment|payment (?:to|of|towards)[^\n]{0,40}card|payment received|thank you for your payment|سداد[^\n]{0,40}بطاقة|بطاقة[^\n]{0,40}سداد|تسديد[^\n]{0,40}بطاقة""")
    private val refund = Regex("""(?i)refund|reversal|استرداد|مرتجع""")
    private val fee = Regex("""(?i)\bfees?\b|رسوم|عمولة""")
    private val atm = Regex("""(?i)\batm\b|سحب نقدي|ماكينة""")
    private val transfer = Regex("""(?i)transfer|تحويل""")
    // Available balance or limit reported in the message.
    private val balance = Regex("""(?i)(?:available\s+(?:balance|limit)(?:\s+is)?|المتاح)\s*(?:(?:$CUR)\s*)?($NUM)""")
    // Last four card digits after "ending", "card" or the Arabic equivalents.
    private val card = Regex("""(?i)(?:ending\s+(?:with\s*)?\**\s*|(?:using\s+)?card(?:\s+ending)?\s*\**\s*|المنتهية\s+ب[ـ\s]*\**\s*|بطاق(?:ة(?:\s+الائتمان)?|تكم)(?:\s+رقم)?\s*\**\s*)(\d{4})""")
    /**
     * "from" at the very start, or before "your", "the", "account" or a "label:", does not give a
     * merchant.
     */
    private val fromMerchant = Regex("""(?i)(?<!^)\bfrom\s+(?!\w+:|your\b|the\b|account\b)([^\n]+?)(?:\s+(?:on|using|with|EGP)\b|\.(?!\S)|\n|$)""")

    fun isOtp(raw: String) = otp.containsMatchIn(normalize(raw))

    // Ad copy quoting instalment amounts must not become imported expenses. Real
    // notifications that announce completed activity still pass through normally.
    fun isPromo(raw: String): Boolean {
        val text = normalize(raw)
        return promo.containsMatchIn(text) && !explicitTx.containsMatchIn(text)
    }

    // True for non-OTP, non-promo messages that mention an amount, a card, an account or a balance.
    fun looksFinancial(raw: String): Boolean {
        val text = normalize(raw)
        if (otp.containsMatchIn(text)) return false
        if (promo.containsMatchIn(text) && !explicitTx.containsMatchIn(text)) return false
        return amount.containsMatchIn(text) || Regex("(?i)\\bcard\\b|account|بطاقة|حساب|رصيد").containsMatchIn(text)
    }

    /**
     * Any RuntimeException becomes null. A run of commas matches NUM, and BigDecimal("") then
     * throws NumberFormatException.
     */
    fun parse(raw: String): Parsed? = try {
        parseOrThrow(raw)
    } catch (e: RuntimeException) {
        null
    }

    private fun parseOrThrow(raw: String): Parsed? {
        val body = normalize(raw)
        if (otp.containsMatchIn(body)) return null
        if (promo.containsMatchIn(body) && !explicitTx.containsMatchIn(body)) return null
        val m = amount.find(body) ?: return null
        // Exactly one alternative of amount matches, so group 3 is set whenever group 2 is null,
        // and group 4 whenever group 1 is null.
        val value = m.groups[2]?.value ?: m.groups[3]!!.value
        val code = m.groups[1]?.value ?: m.groups[4]!!.value
        // EGP and the local words such as LE or جنيه all become "EGP". A foreign code is used only
        // if it is the whole match.
        val currency = if (FOREIGN.matches(code)) code.uppercase() else "EGP"
        // A '+' directly after the amount marks a credit regardless of the wording.
        val sign = body.getOrNull(m.range.last + 1)
        // Credit wording is checked before debit, so a message with both is treated as income.
        val inc = when {
            sign == '+' -> true
            credit.containsMatchIn(body) -> true
            debit.containsMatchIn(body) -> false
            else -> return null // not clearly a transaction
        }
        // Integer minor units via BigDecimal.
        val minor = BigDecimal(value.replace(",", "")).movePointRight(2).toLong()
        // Order matters: a card settlement wins over refund wording, and fee and ATM apply only to
        // outgoing money.
        val kind = when {
            // A card settlement is not a new purchase.
            cardPay.containsMatchIn(body) -> Kind.CARD_PAYMENT
            refund.containsMatchIn(body) -> Kind.REFUND
            fee.containsMatchIn(body) && !inc -> Kind.FEE
            atm.containsMatchIn(body) && !inc -> Kind.ATM
            // Incoming transfers and deposits count as income, not expenses.
            transfer.containsMatchIn(body) -> if (inc) Kind.TRANSFER_IN else Kind.TRANSFER_OUT
            inc -> Kind.DEPOSIT
            else -> Kind.PURCHASE
        }
        // An "at" or "to" merchant takes precedence over a "from" merchant.
        val parsedMerchant = merchant.find(body) ?: fromMerchant.find(body)
        val merchant = parsedMerchant?.groupValues?.get(1)?.trim()
            ?.takeUnless { it.isEmpty() } ?: when (kind) {
            Kind.ATM -> "ATM withdrawal"
            Kind.FEE -> "Bank fees"
            Kind.CARD_PAYMENT -> "Card payment"
            else -> "Bank SMS"
        }
        val reportedBalance = balance.find(body)?.groupValues?.get(1)?.replace(",", "")
            ?.toBigDecimalOrNull()?.movePointRight(2)?.toLong()
        return Parsed(minor, currency, inc, merchant,
            reportedBalance, card.find(body)?.groupValues?.get(1), kind)
    }

    /**
     * Java's \d matches only ASCII digits, so Arabic-Indic digits and separators are mapped first;
     * "١٢٫٥" becomes "12.5". Length is preserved one character for one.
     */
    private fun normalize(s: String) = buildString(s.length) {
        s.forEach {
            append(when (it) {
                in '\u0660'..'\u0669' -> '0' + (it - '\u0660') // ARABIC-INDIC
                '\u066B' -> '.' // ARABIC DECIMAL SEPARATOR
                '\u066C' -> ',' // ARABIC THOUSANDS SEPARATOR
                else -> it
            })
        }
    }
}
