/*
 * Builds a plain-text bill of fixed width from an order detail: a centered title, one row per
 * item, then totals and a thank-you line. Each row pushes its label and amount to opposite edges.
 * Text is mapped to ASCII before it is printed.
 */
package com.draravex.gestor.core

import com.draravex.gestor.data.OrderDetailResponse

private fun Double.money(): String {
    // Rounds to whole cents before splitting into reais and centavos, e.g. 12.345 → 1235 → "R$
    // 12,35".
    val c = kotlin.math.round(this * 100).toLong()
    return "R$ ${c / 100},${(c % 100).toString().padStart(2, '0')}"
}

/**
 * Whole numbers lose the ".0", so 10.0 gives "10" and 12.5 gives "12.5".
 */
internal fun fmtPct(p: Double): String =
    if (p == p.toLong().toDouble()) p.toLong().toString() else p.toString()

private fun StringBuilder.rule(width: Int) = append("-".repeat(width)).append('\n')

private fun StringBuilder.row(width: Int, l: String, r: String) {
    // At least one space is kept, so a long label pushes the row past the width rather than being
    // cut.
    val space = (width - l.length - r.length).coerceAtLeast(1)
    append(l).append(" ".repeat(space)).append(r).append('\n')
}

private fun StringBuilder.center(width: Int, s: String) {
    val pad = ((width - s.length) / 2).coerceAtLeast(0)
    append(" ".repeat(pad)).append(s).append('\n')
}

/** Conta genérica em ASCII puro, largura padrão 32. */
fun buildReceiptText(d: OrderDetailResponse, width: Int = 32): String {
    val sb = StringBuilder()
    val title = when {
        // Title priority: the table for dine-in orders, then the customer name, then the order
        // number.
        d.orderType == "DINE_IN" && !d.tableNumber.isNullOrBlank() -> "Mesa ${d.tableNumber}"
        !d.customerName.isNullOrBlank() -> d.customerName!!
        else -> "Conta #${d.orderNumber}"
    }
    sb.center(width, title.ascii())
    sb.center(width, "Conta #${d.orderNumber}")
    sb.rule(width)

    for (item in d.items) {
        val l = "${item.quantity}x ${(item.menuItemName ?: "Item").ascii()}"
        // Courtesy items print as zero whatever their totalPrice is.
        val value = if (item.isCourtesy == true) 0.0 else item.totalPrice ?: 0.0
        sb.row(width, l, value.money())
    }
    sb.rule(width)
    sb.row(width, "Subtotal", (d.subtotal ?: 0.0).money())
    if ((d.discountAmount ?: 0.0) > 0) sb.row(width, "Desconto", "-" + (d.discountAmount ?: 0.0).money())
    if ((d.serviceChargeAmount ?: 0.0) > 0) {
        val pct = d.serviceChargePercent?.let { " ${fmtPct(it)}%" } ?: ""
        sb.row(width, "Servico$pct", (d.serviceChargeAmount ?: 0.0).money())
    }
    // A waived couvert becomes 0, so the positive-only check below hides its row.
    val couvert = if (d.couvertWaived == true) 0.0 else (d.couvertAmount ?: 0.0)
    if (couvert > 0) sb.row(width, "Couvert", couvert.money())
    sb.row(width, "TOTAL", (d.total ?: 0.0).money())
    if ((d.paidAmount ?: 0.0) > 0) sb.row(width, "Pago", (d.paidAmount ?: 0.0).money())
    sb.rule(width)
    sb.center(width, "Obrigado!")
    return sb.toString()
}

// Tabela de substituição 1:1 com `from`.
private val from = "áàâãäéèêëíìîïóòôõöúùûüçÁÀÂÃÄÉÈÊËÍÌÎÏÓÒÔÕÖÚÙÛÜÇº°ª"
/**
 * Each character in from maps to the character at the same index here, so both strings must keep
 * equal length.
 */
private val to = "aaaaaeeeeiiiiooooouuuucAAAAAEEEEIIIIOOOOOUUUUCooa"

private fun String.ascii(): String {
    return buildString(length) {
        for (ch in this@ascii) {
            val idx = from.indexOf(ch)
            val mapped = if (idx >= 0) to[idx] else null
            // Characters outside the table pass through only if they are printable ASCII; anything
            // else becomes '?'.
            append(mapped ?: if (ch.code in 0x20..0x7e) ch else '?')
        }
    }
}
