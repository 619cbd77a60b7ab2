/*
 * Room's concrete implementation of the app's database at schema version 1, built around seven
 * tables: plat, etape, rendez_vous, menu, menu_plat, instance_etape and duree_ajustee.
 * createOpenHelper hands Room a delegate that creates, drops, opens and validates those tables,
 * and Room chooses which of those steps to run when the file is opened. createInvalidationTracker
 * registers the same seven table names so observers learn of writes. clearAllTables empties every
 * table in one transaction. platDao and menuDao lazily build one DAO each, sharing this database
 * instance.
 */
package be.beltavia.kitchenflow.persistance;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BaseKitchenFlow_Impl extends BaseKitchenFlow {
  // Cached PlatDao, created on first call to platDao(); volatile so the unlocked read in the fast
  // path sees a fully built instance published by another thread.
  private volatile PlatDao _platDao;

  // Cached MenuDao, published the same way as _platDao through menuDao().
  private volatile MenuDao _menuDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 passed to the delegate is the schema version. The two hash strings after the delegate
    // are the identity hash Room compares with the one stored in room_master_table, and a legacy
    // hash it also accepts, to decide whether the schema on disk matches this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Dishes keyed by a text id. Nullable columns here (description, margeService, dates) are
        // the ones onValidateSchema declares with notNull false.
        db.execSQL("CREATE TABLE IF NOT EXISTS `plat` (`id` TEXT NOT NULL, `position` INTEGER NOT NULL, `nom` TEXT NOT NULL, `description` TEXT, `transitionService` TEXT NOT NULL, `margeService` INTEGER, `offset` INTEGER NOT NULL, `dateCreation` TEXT, `dateModification` TEXT, PRIMARY KEY(`id`))");
        // Steps belong to a plat through platId; ON DELETE CASCADE removes a plat's steps when the
        // plat row is deleted, but only while foreign keys are switched on in onOpen.
        db.execSQL("CREATE TABLE IF NOT EXISTS `etape` (`id` TEXT NOT NULL, `platId` TEXT NOT NULL, `position` INTEGER NOT NULL, `nom` TEXT NOT NULL, `duree` INTEGER NOT NULL, `instructions` TEXT, `alarmeDebut` INTEGER NOT NULL, `alarmeFin` INTEGER NOT NULL, `typeContrainte` TEXT, `margeMax` INTEGER, `parallele` INTEGER NOT NULL, `tache` INTEGER NOT NULL, `toleranceSecondes` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`platId`) REFERENCES `plat`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Index on the foreign key column so lookups by platId and the cascade from plat avoid a
        // full scan of etape.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_etape_platId` ON `etape` (`platId`)");
        // Composite primary key (etapeId, cibleId) lets the same pair appear once. Only etapeId is
        // a foreign key, so deleting a step cascades its rows here, while cibleId is not checked
        // against any table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `rendez_vous` (`etapeId` TEXT NOT NULL, `cibleId` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`etapeId`, `cibleId`), FOREIGN KEY(`etapeId`) REFERENCES `etape`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_rendez_vous_etapeId` ON `rendez_vous` (`etapeId`)");
        // Menus carry their own position, a required etat text and dateCreation, and an optional
        // enMarche integer; no foreign keys point out of this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `menu` (`id` TEXT NOT NULL, `position` INTEGER NOT NULL, `nom` TEXT NOT NULL, `heureCible` TEXT, `etat` TEXT NOT NULL, `dateCreation` TEXT NOT NULL, `dateModification` TEXT, `enMarche` INTEGER, PRIMARY KEY(`id`))");
        // Join table between menu and plat. Deleting a menu cascades its links, while RESTRICT on
        // platId makes SQLite refuse to delete a plat that any menu still lists.
        db.execSQL("CREATE TABLE IF NOT EXISTS `menu_plat` (`menuId` TEXT NOT NULL, `platId` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`menuId`, `platId`), FOREIGN KEY(`menuId`) REFERENCES `menu`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`platId`) REFERENCES `plat`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_menu_plat_menuId` ON `menu_plat` (`menuId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_menu_plat_platId` ON `menu_plat` (`platId`)");
        // Keyed by (menuId, etapeId) and cascaded from menu only; etapeId is indexed for lookups
        // but has no foreign key, so rows survive deletion of the step itself.
        db.execSQL("CREATE TABLE IF NOT EXISTS `instance_etape` (`menuId` TEXT NOT NULL, `etapeId` TEXT NOT NULL, `debutReelle` TEXT NOT NULL, `finReelle` TEXT, PRIMARY KEY(`menuId`, `etapeId`), FOREIGN KEY(`menuId`) REFERENCES `menu`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_instance_etape_menuId` ON `instance_etape` (`menuId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_instance_etape_etapeId` ON `instance_etape` (`etapeId`)");
        // One duree value per (menuId, etapeId) pair, dropped with its menu; as with
        // instance_etape, etapeId is not a foreign key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `duree_ajustee` (`menuId` TEXT NOT NULL, `etapeId` TEXT NOT NULL, `duree` INTEGER NOT NULL, PRIMARY KEY(`menuId`, `etapeId`), FOREIGN KEY(`menuId`) REFERENCES `menu`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_duree_ajustee_menuId` ON `duree_ajustee` (`menuId`)");
        // Room's bookkeeping table; row 42 holds the identity hash that later opens compare
        // against, so changing any table above without changing the hash makes Room treat the old
        // file as valid.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '86e8548f8d75f3157e7453ea9e3b21aa')");
      }

      // Used when Room wipes the database for a destructive migration; the tables are recreated
      // afterwards by createAllTables.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `plat`");
        db.execSQL("DROP TABLE IF EXISTS `etape`");
        db.execSQL("DROP TABLE IF EXISTS `rendez_vous`");
        db.execSQL("DROP TABLE IF EXISTS `menu`");
        db.execSQL("DROP TABLE IF EXISTS `menu_plat`");
        db.execSQL("DROP TABLE IF EXISTS `instance_etape`");
        db.execSQL("DROP TABLE IF EXISTS `duree_ajustee`");
        // Copies the field once so the null check and the loop read the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file, so registered callbacks see the full
      // schema.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stored before any callback runs so code they trigger can already use this database.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracking tables and triggers that let the invalidation tracker notice writes
        // to the seven registered tables.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes any full-text-search sync triggers before a migration runs; this schema declares
      // no FTS tables, so there is nothing of its own to remove.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // No post-migration work is needed because the schema has no FTS tables whose triggers would
      // need rebuilding.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks each table in turn by building the expected TableInfo and comparing it with what
      // TableInfo.read finds in the file; the first mismatch returns false with both descriptions,
      // and Room then refuses to open the database.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsPlat = new HashMap<String, TableInfo.Column>(9);
        // Column arguments are name, affinity, notNull, primary-key position (0 means not in the
        // key, 1 is its first column), default value and origin.
        _columnsPlat.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlat.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlat.put("nom", new TableInfo.Column("nom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlat.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlat.put("transitionService", new TableInfo.Column("transitionService", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlat.put("margeService", new TableInfo.Column("margeService", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlat.put("offset", new TableInfo.Column("offset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlat.put("dateCreation", new TableInfo.Column("dateCreation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlat.put("dateModification", new TableInfo.Column("dateModification", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // plat declares no foreign keys or indices, so the file's table must have none either for
        // equals to succeed.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlat = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlat = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlat = new TableInfo("plat", _columnsPlat, _foreignKeysPlat, _indicesPlat);
        final TableInfo _existingPlat = TableInfo.read(db, "plat");
        // equals compares name, columns, foreign keys and indices, so a single extra column,
        // missing index or changed ON DELETE action fails validation.
        if (!_infoPlat.equals(_existingPlat)) {
          return new RoomOpenHelper.ValidationResult(false, "plat(be.beltavia.kitchenflow.persistance.PlatEntity).\n"
                  + " Expected:\n" + _infoPlat + "\n"
                  + " Found:\n" + _existingPlat);
        }
        final HashMap<String, TableInfo.Column> _columnsEtape = new HashMap<String, TableInfo.Column>(13);
        _columnsEtape.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("platId", new TableInfo.Column("platId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("nom", new TableInfo.Column("nom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("duree", new TableInfo.Column("duree", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("instructions", new TableInfo.Column("instructions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("alarmeDebut", new TableInfo.Column("alarmeDebut", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("alarmeFin", new TableInfo.Column("alarmeFin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("typeContrainte", new TableInfo.Column("typeContrainte", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("margeMax", new TableInfo.Column("margeMax", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("parallele", new TableInfo.Column("parallele", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("tache", new TableInfo.Column("tache", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtape.put("toleranceSecondes", new TableInfo.Column("toleranceSecondes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEtape = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns; they must match the clause written in
        // createAllTables.
        _foreignKeysEtape.add(new TableInfo.ForeignKey("plat", "CASCADE", "NO ACTION", Arrays.asList("platId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesEtape = new HashSet<TableInfo.Index>(1);
        // Arguments are index name, unique flag, columns and their sort orders; false here matches
        // the plain CREATE INDEX above.
        _indicesEtape.add(new TableInfo.Index("index_etape_platId", false, Arrays.asList("platId"), Arrays.asList("ASC")));
        final TableInfo _infoEtape = new TableInfo("etape", _columnsEtape, _foreignKeysEtape, _indicesEtape);
        final TableInfo _existingEtape = TableInfo.read(db, "etape");
        if (!_infoEtape.equals(_existingEtape)) {
          return new RoomOpenHelper.ValidationResult(false, "etape(be.beltavia.kitchenflow.persistance.EtapeEntity).\n"
                  + " Expected:\n" + _infoEtape + "\n"
                  + " Found:\n" + _existingEtape);
        }
        final HashMap<String, TableInfo.Column> _columnsRendezVous = new HashMap<String, TableInfo.Column>(3);
        _columnsRendezVous.put("etapeId", new TableInfo.Column("etapeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 marks cibleId as the second column of the composite primary key, after
        // etapeId at position 1.
        _columnsRendezVous.put("cibleId", new TableInfo.Column("cibleId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRendezVous.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRendezVous = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysRendezVous.add(new TableInfo.ForeignKey("etape", "CASCADE", "NO ACTION", Arrays.asList("etapeId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesRendezVous = new HashSet<TableInfo.Index>(1);
        _indicesRendezVous.add(new TableInfo.Index("index_rendez_vous_etapeId", false, Arrays.asList("etapeId"), Arrays.asList("ASC")));
        final TableInfo _infoRendezVous = new TableInfo("rendez_vous", _columnsRendezVous, _foreignKeysRendezVous, _indicesRendezVous);
        final TableInfo _existingRendezVous = TableInfo.read(db, "rendez_vous");
        if (!_infoRendezVous.equals(_existingRendezVous)) {
          return new RoomOpenHelper.ValidationResult(false, "rendez_vous(be.beltavia.kitchenflow.persistance.RendezVousEntity).\n"
                  + " Expected:\n" + _infoRendezVous + "\n"
                  + " Found:\n" + _existingRendezVous);
        }
        final HashMap<String, TableInfo.Column> _columnsMenu = new HashMap<String, TableInfo.Column>(8);
        _columnsMenu.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenu.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenu.put("nom", new TableInfo.Column("nom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenu.put("heureCible", new TableInfo.Column("heureCible", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenu.put("etat", new TableInfo.Column("etat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenu.put("dateCreation", new TableInfo.Column("dateCreation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenu.put("dateModification", new TableInfo.Column("dateModification", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenu.put("enMarche", new TableInfo.Column("enMarche", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenu = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMenu = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMenu = new TableInfo("menu", _columnsMenu, _foreignKeysMenu, _indicesMenu);
        final TableInfo _existingMenu = TableInfo.read(db, "menu");
        if (!_infoMenu.equals(_existingMenu)) {
          return new RoomOpenHelper.ValidationResult(false, "menu(be.beltavia.kitchenflow.persistance.MenuEntity).\n"
                  + " Expected:\n" + _infoMenu + "\n"
                  + " Found:\n" + _existingMenu);
        }
        final HashMap<String, TableInfo.Column> _columnsMenuPlat = new HashMap<String, TableInfo.Column>(3);
        _columnsMenuPlat.put("menuId", new TableInfo.Column("menuId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuPlat.put("platId", new TableInfo.Column("platId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuPlat.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuPlat = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysMenuPlat.add(new TableInfo.ForeignKey("menu", "CASCADE", "NO ACTION", Arrays.asList("menuId"), Arrays.asList("id")));
        // The RESTRICT action must be declared here as well, or a file created with RESTRICT would
        // no longer compare equal.
        _foreignKeysMenuPlat.add(new TableInfo.ForeignKey("plat", "RESTRICT", "NO ACTION", Arrays.asList("platId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesMenuPlat = new HashSet<TableInfo.Index>(2);
        _indicesMenuPlat.add(new TableInfo.Index("index_menu_plat_menuId", false, Arrays.asList("menuId"), Arrays.asList("ASC")));
        _indicesMenuPlat.add(new TableInfo.Index("index_menu_plat_platId", false, Arrays.asList("platId"), Arrays.asList("ASC")));
        final TableInfo _infoMenuPlat = new TableInfo("menu_plat", _columnsMenuPlat, _foreignKeysMenuPlat, _indicesMenuPlat);
        final TableInfo _existingMenuPlat = TableInfo.read(db, "menu_plat");
        if (!_infoMenuPlat.equals(_existingMenuPlat)) {
          return new RoomOpenHelper.ValidationResult(false, "menu_plat(be.beltavia.kitchenflow.persistance.MenuPlatCrossRef).\n"
                  + " Expected:\n" + _infoMenuPlat + "\n"
                  + " Found:\n" + _existingMenuPlat);
        }
        final HashMap<String, TableInfo.Column> _columnsInstanceEtape = new HashMap<String, TableInfo.Column>(4);
        _columnsInstanceEtape.put("menuId", new TableInfo.Column("menuId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanceEtape.put("etapeId", new TableInfo.Column("etapeId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanceEtape.put("debutReelle", new TableInfo.Column("debutReelle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInstanceEtape.put("finReelle", new TableInfo.Column("finReelle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInstanceEtape = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysInstanceEtape.add(new TableInfo.ForeignKey("menu", "CASCADE", "NO ACTION", Arrays.asList("menuId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesInstanceEtape = new HashSet<TableInfo.Index>(2);
        _indicesInstanceEtape.add(new TableInfo.Index("index_instance_etape_menuId", false, Arrays.asList("menuId"), Arrays.asList("ASC")));
        _indicesInstanceEtape.add(new TableInfo.Index("index_instance_etape_etapeId", false, Arrays.asList("etapeId"), Arrays.asList("ASC")));
        final TableInfo _infoInstanceEtape = new TableInfo("instance_etape", _columnsInstanceEtape, _foreignKeysInstanceEtape, _indicesInstanceEtape);
        final TableInfo _existingInstanceEtape = TableInfo.read(db, "instance_etape");
        if (!_infoInstanceEtape.equals(_existingInstanceEtape)) {
          return new RoomOpenHelper.ValidationResult(false, "instance_etape(be.beltavia.kitchenflow.persistance.InstanceEtapeEntity).\n"
                  + " Expected:\n" + _infoInstanceEtape + "\n"
                  + " Found:\n" + _existingInstanceEtape);
        }
        final HashMap<String, TableInfo.Column> _columnsDureeAjustee = new HashMap<String, TableInfo.Column>(3);
        _columnsDureeAjustee.put("menuId", new TableInfo.Column("menuId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDureeAjustee.put("etapeId", new TableInfo.Column("etapeId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDureeAjustee.put("duree", new TableInfo.Column("duree", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDureeAjustee = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDureeAjustee.add(new TableInfo.ForeignKey("menu", "CASCADE", "NO ACTION", Arrays.asList("menuId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesDureeAjustee = new HashSet<TableInfo.Index>(1);
        _indicesDureeAjustee.add(new TableInfo.Index("index_duree_ajustee_menuId", false, Arrays.asList("menuId"), Arrays.asList("ASC")));
        final TableInfo _infoDureeAjustee = new TableInfo("duree_ajustee", _columnsDureeAjustee, _foreignKeysDureeAjustee, _indicesDureeAjustee);
        final TableInfo _existingDureeAjustee = TableInfo.read(db, "duree_ajustee");
        if (!_infoDureeAjustee.equals(_existingDureeAjustee)) {
          return new RoomOpenHelper.ValidationResult(false, "duree_ajustee(be.beltavia.kitchenflow.persistance.DureeAjusteeEntity).\n"
                  + " Expected:\n" + _infoDureeAjustee + "\n"
                  + " Found:\n" + _existingDureeAjustee);
        }
        // Reached only when all seven tables matched their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "86e8548f8d75f3157e7453ea9e3b21aa", "e4dede40b3e6eca6f490a5b73b92d5fd");
    // The configuration carries the file name from Room's config; when that name is null the
    // helper opens an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the database builder, so the helper type is chosen there rather than
    // here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views; only the seven
    // named tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "plat","etape","rendez_vous","menu","menu_plat","instance_etape","duree_ajustee");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries, since
    // the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Postpones deferrable foreign key checks to commit time, so rows can be removed table by
      // table without each intermediate state being checked.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Deleting every plat also cascades to etape and from there to rendez_vous, so those later
      // DELETE statements may find nothing left.
      _db.execSQL("DELETE FROM `plat`");
      _db.execSQL("DELETE FROM `etape`");
      _db.execSQL("DELETE FROM `rendez_vous`");
      // Deleting menus cascades into menu_plat, instance_etape and duree_ajustee through their ON
      // DELETE CASCADE keys.
      _db.execSQL("DELETE FROM `menu`");
      _db.execSQL("DELETE FROM `menu_plat`");
      _db.execSQL("DELETE FROM `instance_etape`");
      _db.execSQL("DELETE FROM `duree_ajustee`");
      // Without this mark, endTransaction in the finally block rolls all the deletes back.
      super.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, committing only if setTransactionSuccessful ran, so an
      // exception from any DELETE undoes all of them.
      super.endTransaction();
      // Forces a full write-ahead-log checkpoint so freed pages reach the main file before VACUUM
      // shrinks it; the cursor is closed at once because no rows are read.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when a caller still holds an outer
      // one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converter classes its implementation needs, so Room can
    // check they were supplied when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PlatDao.class, PlatDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MenuDao.class, MenuDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto-migration in this schema needs a spec object.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty list: version 1 has no automatic migrations, so any upgrade path must come from
    // migrations given to the builder.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the volatile read avoids the lock once the DAO exists, and the second
  // null check inside the lock ensures concurrent first callers still share a single PlatDao_Impl.
  @Override
  public PlatDao platDao() {
    if (_platDao != null) {
      return _platDao;
    } else {
      synchronized(this) {
        if(_platDao == null) {
          _platDao = new PlatDao_Impl(this);
        }
        return _platDao;
      }
    }
  }

  // Same lazy, lock-guarded creation as platDao, yielding a single MenuDao_Impl bound to this
  // database.
  @Override
  public MenuDao menuDao() {
    if (_menuDao != null) {
      return _menuDao;
    } else {
      synchronized(this) {
        if(_menuDao == null) {
          _menuDao = new MenuDao_Impl(this);
        }
        return _menuDao;
      }
    }
  }
}
