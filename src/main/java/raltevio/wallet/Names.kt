package raltevio.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Exact text match: "1.0" or "01" do not count as one.
 */
private const val ONE = "1"

@Composable
fun brandName(): String = stringResource(R.string.brand_name)

@Composable
fun appName(): String = stringResource(R.string.app_name)

@Composable
fun tokenName(): String = stringResource(R.string.token_name)

/** Formatted amount of [baseUnits]: the number before the token name,
 *  singular when the number is "1". */
@Composable
fun tokenAmount(baseUnits: ULong): String = tokenAmountOf(bonn(baseUnits))

/** Formatted display of a number string. The singular unit is chosen by the
 *  literal "1", not by arithmetic or the locale's plural rules. */
@Composable
fun tokenAmountOf(number: String): String =
    stringResource(R.string.token_amount, number, stringResource(tokenUnit(number)))

/** Interpolates the brand name into a single-%1\$s string resource. */
@Composable
fun named(id: Int): String = stringResource(id, brandName())

/** Interpolates the app name into a single-%1$s string resource outside
 *  composition. */
fun Context.withAppName(id: Int): String =
    getString(id, getString(R.string.app_name))

/**
 * Every string but "1", including "0", uses the token name as the unit.
 */
fun tokenUnit(number: String): Int =
    if (number == ONE) R.string.token_unit_one else R.string.token_name

/** The account the wallet's own money sits in: the Ledger's, or the key's transfer account. */
@Composable
fun yourAccount(hardware: Boolean): String =
    stringResource(if (hardware) R.string.money_your_ledger else R.string.money_your_transfer_account)
