package be.beltavia.kitchenflow.ui

import android.content.Context
import android.os.Build

/**
 * Le paquet qui a installé l'appli, lu via le PackageManager ; `null` si l'info est inaccessible ou si la
 * lecture échoue.
 */
internal fun sourceInstallation(contexte: Context): String? = try {
    // getInstallSourceInfo exists from API 30 (R). Older versions use the deprecated
    // getInstallerPackageName.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        contexte.packageManager.getInstallSourceInfo(contexte.packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION") contexte.packageManager.getInstallerPackageName(contexte.packageName)
    }
} catch (e: Exception) {
    // A failed lookup gives null, the same as an unknown installer.
    null
}

/**
 * Libellé lisible de la source d'installation : « depuis Google Play » si l'installeur est le Play Store, sinon
 * « hors Play ».
 */
internal fun libelleDeLaSourceInstallation(installateur: String?): String =
    if (installateur == "com.android.vending") "Installée depuis Google Play" else "Installée hors Play (APK direct)"
