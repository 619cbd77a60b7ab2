package be.beltavia.kitchenflow.persistance

/**
 * Fichier corrompu, non lisible ou dans un format incompatible. L'exception
 * d'origine est conservee comme `cause`.
 */
class FormatFichierInvalideException(
    message: String,
    cause: Throwable? = null,
) : ErreurPersistance(message, cause)
