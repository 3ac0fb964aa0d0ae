package com.norraren

// Axes for grouping facts; when set, order fixes the display order of an axis's values.
enum class Dim(val label: String, val key: (Fact) -> String, val order: List<String>? = null) {
    CATEGORY("Category", { it.tx.category ?: it.tx.type.name.lowercase().replaceFirstChar { c -> c.uppercase() } }),
    MERCHANT("Merchant", { Categorizer.key(it.tx.merchant) }),
    CHANNEL("Channel", { it.channel }),
    BANK("Bank", { it.bank }),
    CARD("Card", { it.card }),
    WEEKDAY("Weekday", { DAYS[it.at.dayOfWeek.value - 1] }, DAYS),
    TIME("Time of day", { band(it.at.hour) }, BANDS),
    PART("Part of month", { PARTS[((it.at.dayOfMonth - 1) / 7).coerceAtMost(3)] }, PARTS),
    SIZE("Ticket size", { sizeBucket(it.tx.amountMinor) }, SIZES),
    MONTH("Month", { it.month.toString() }),
}
