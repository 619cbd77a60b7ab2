package be.beltavia.kitchenflow.ui

/** Adresses publiques : site, guide, politique de confidentialité et soutien. */
const val ADRESSE_SITE = "https://www.editeur.example/appli"
/**
 * The guide and privacy pages are built from the site address, so changing it moves both.
 */
const val ADRESSE_GUIDE = "$ADRESSE_SITE/guide.html"
const val ADRESSE_CONFIDENTIALITE = "$ADRESSE_SITE/confidentialite.html"
const val ADRESSE_SOUTIEN = "https://www.editeur.example/soutenir.html"
