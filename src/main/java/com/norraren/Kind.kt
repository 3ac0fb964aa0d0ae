package com.norraren

/**
 * What a transaction *means* for the money.
 */
enum class Kind { PURCHASE, ATM, TRANSFER_OUT, TRANSFER_IN, CARD_PAYMENT, DEPOSIT, REFUND, FEE }
