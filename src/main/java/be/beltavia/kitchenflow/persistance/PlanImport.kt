package be.beltavia.kitchenflow.persistance

/**
 * Plan GLOBAL d'une fusion : chaque plat du fichier a sa
 * [LignePlat] et chaque menu sa [LigneMenu]. L'appelant laisse cocher plats
 * et menus ; [appliquer] n'enregistre que ce qui est coche. Analyse et
 * ecriture partent du MEME objet : la partie cochee ne depend jamais d'un
 * calcul separe.
 */
class PlanImport private constructor(
    val plats: List<LignePlat>,
    val menus: List<LigneMenu>,
    private val idsPlatsLocaux: Set<String>,
) {
    /** Vrai si la ligne peut etre enregistree telle quelle (chaque plat du menu resolu). */
    fun menuPossible(ligne: LigneMenu, platsChoisis: Set<String>): Boolean =
        platManquant(ligne, platsChoisis) == null

    /**
     * Premier nom de plat (pour le message exploitant) qu'une [LigneMenu] ne peut
     * resoudre avec la fusion choisie : ni [LignePlat] cochee, ni plat deja
     * present en local. `null` = rien ne manque.
     */
    fun platManquant(ligne: LigneMenu, platsChoisis: Set<String>): String? =
        ligne.menu.plats.firstOrNull { it.id !in platsChoisis && it.id !in idsPlatsLocaux }?.nom

    /**
     * Enregistre exactement ce qui est coche, plats AVANT menus. Refuse une
     * selection impossible (plat refuse, menu sur plat absent).
     */
    fun appliquer(
        platsChoisis: Set<String>,
        menusChoisis: Set<String>,
        depot: DepotKitchenFlow,
    ) {
        // Only file plats whose id is checked are kept, in file order; checked ids absent from the
        // file are ignored.
        val platsRetenus = plats.filter { it.plat.id in platsChoisis }
        // Refusal is checked before any plat is written, so a refused plat stops the import with
        // no plat recorded.
        platsRetenus.firstOrNull { it.situation == SituationPlat.REFUSE }?.let {
            throw IllegalArgumentException(
                "un plat refuse est coche : '${it.plat.nom}'"
            )
        }
        // Plats go first so the menus below can reference plats added by this same import.
        platsRetenus.forEach { depot.enregistrerPlat(it.plat) }

        // Catalogue effectif apres la fusion : l'existant plus les plats retenus.
        val idsConnus = idsPlatsLocaux + platsRetenus.map { it.plat.id }
        // Each menu is checked against the retained plats, not against platsChoisis, then written
        // before the next menu is checked.
        menus.filter { it.menu.id in menusChoisis }.forEach { ligne ->
            val introuvables = ligne.menu.plats.filter { it.id !in idsConnus }
            // Example: a menu with plats A and B, where A is local and B is unchecked, fails
            // listing [B].
            if (introuvables.isNotEmpty()) {
                throw IllegalArgumentException(
                    "menu '${ligne.menu.nom}' : plat(s) hors catalogue : ${introuvables.map { it.id }}"
                )
            }
            depot.enregistrerMenu(ligne.menu)
        }
    }

    companion object {
        /**
         * Builds every line from a single read of the depot, so lines reflect the catalogue as it
         * was at that moment.
         */
        fun de(texte: String, depot: DepotKitchenFlow): PlanImport {
            val contenu = lireEchange(texte)

            // Snapshot de l'existant UNE seule fois — toutes les analyses en derivent.
            val platsLocaux = depot.plats()
            val parId = platsLocaux.associateBy { it.id }
            val parNom = platsLocaux.groupBy { it.nom }
            val menusLocaux = depot.menus().associateBy { it.id }

            // 1) Situation de chaque plat du fichier vis-a-vis du catalogue local.
            val lignesImportees = contenu.plats.map { plat ->
                when {
                    // An id match wins over a name match, so a plat with both the same id and the
                    // same name counts as REMPLACEMENT.
                    parId.containsKey(plat.id) ->
                        LignePlat(plat, SituationPlat.REMPLACEMENT, parId[plat.id])
                    // Une seule suggestion, la premiere.
                    parNom.containsKey(plat.nom) ->
                        LignePlat(plat, SituationPlat.DOUBLON_DE_NOM, parNom.getValue(plat.nom).first())
                    else -> LignePlat(plat, SituationPlat.AJOUT)
                }
            }

            // 2) Etapes definies par plusieurs sources du MEME import.
            //    Etape existante DANS le plat qu'il remplace = reenvoi idempotent,
            //    PAS une collision : ce plat est sorti de la verification. Tout
            //    autre cas de confusion se refuse.
            val idsRemplaces =
                lignesImportees.filter { it.situation == SituationPlat.REMPLACEMENT }
                    .map { it.plat.id }.toSet()
            // Maps each step id to a description of every plat that defines it.
            val etapesParId = HashMap<String, MutableList<String>>()
            // Local plats being replaced are left out, so a re-sent plat does not collide with its
            // own previous steps.
            platsLocaux.filter { it.id !in idsRemplaces }.forEach { plat ->
                plat.etapes.forEach { e ->
                    etapesParId.getOrPut(e.id) { mutableListOf() } += "le plat local '${plat.nom}'"
                }
            }
            // Every imported plat counts, so two imported plats sharing a step id, or one plat
            // repeating it, also collide.
            contenu.plats.forEach { plat ->
                plat.etapes.forEach { e ->
                    etapesParId.getOrPut(e.id) { mutableListOf() } += "le plat importe '${plat.nom}'"
                }
            }
            // Example: step e1 in local plat X and imported plat Y gives two sources, so Y is
            // refused.
            val doublons = etapesParId.filterValues { it.size > 1 }
            val refuses = buildMap {
                doublons.forEach { (etapeId, sources) ->
                    contenu.plats.filter { plat -> plat.etapes.any { it.id == etapeId } }
                        .forEach { plat ->
                            val etape = plat.etapes.first { it.id == etapeId }
                            // Local sources are added first, so the message names a local plat
                            // when there is one. For a plat with several colliding steps, the last
                            // one overwrites the motive.
                            put(plat.id, "l'etape '${etape.nom}' ($etapeId) existe deja dans ${sources.first()}")
                        }
                }
            }
            // REFUSE replaces the situation found in step 1.
            val lignes = lignesImportees.map { ligne ->
                refuses[ligne.plat.id]
                    ?.let { LignePlat(ligne.plat, SituationPlat.REFUSE, motif = it) }
                    ?: ligne
            }

            // Menus are never refused here; each is paired with the local menu of the same id, or
            // null.
            val lignesMenus = contenu.menus.map { LigneMenu(it, menusLocaux[it.id]) }

            // Local ids come from the snapshot, so later changes to the depot are not seen by
            // menuPossible or appliquer.
            return PlanImport(lignes, lignesMenus, platsLocaux.map { it.id }.toSet())
        }
    }
}
