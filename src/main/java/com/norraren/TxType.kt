/*
 * Kinds of transaction, stored in the type column and matched when finding duplicates or
 * uncategorized rows.
 */
package com.norraren

enum class TxType { EXPENSE, INCOME, SAVINGS }
