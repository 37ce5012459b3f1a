/*
 * Shows a long toast saying that the given version is current and no newer one exists.
 */
package com.example.viewmodel

import android.content.Context
import android.widget.Toast

fun showUpToDateToast(context: Context, currentVersionName: String) {
    Toast.makeText(
        context,
        "Aplicativo atualizado ($currentVersionName). Nenhuma nova versão encontrada.",
        Toast.LENGTH_LONG
    ).show()
}
