/*
 * Stores dishes in the plat table, their steps in etape and rendez-vous links in rendez_vous, and
 * reads them back as a PlatAvecEtapes tree. Durations are bound as milliseconds and instants as
 * ISO strings through one Convertisseurs instance, on both the write and the read side. Every
 * public method checks that it is not inside a suspending transaction and wraps its own work in a
 * transaction. So a sequence such as deleting links, deleting steps, upserting the dish and
 * inserting steps and links is atomic only if the caller opens an enclosing transaction. Reading
 * starts with the dish rows, then fetches all their steps in one query and those steps' links in
 * another.
 */
package be.beltavia.kitchenflow.persistance;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * Room DAO implementation for dishes and their two child tables (etape, rendez_vous), on the
 * schema that BaseKitchenFlow_Impl creates. Writes each run in their own transaction. tous() loads
 * every dish with its steps, and each step with its rendez-vous.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PlatDao_Impl implements PlatDao {
  // One converter instance shared by every bind and every read; a null it returns is bound as SQL
  // NULL.
  private final Convertisseurs convertisseurs = new Convertisseurs();

  private final RoomDatabase db;

  private final EntityInsertionAdapter<EtapeEntity> insertionAdapterEtapeEntity;

  private final EntityInsertionAdapter<RendezVousEntity> insertionAdapterRendezVousEntity;

  // The three DELETE statements are compiled once and shared; executer borrows and returns them.
  private final SharedSQLiteStatement preparedStmtSupprimerRendezVousDe;

  private final SharedSQLiteStatement preparedStmtSupprimerEtapesDe;

  private final SharedSQLiteStatement preparedStmtSupprimer;

  // Insert-then-update adapter for the dish row, built in the constructor from an insertion
  // adapter and an update adapter.
  private final EntityUpsertionAdapter<PlatEntity> upsertionAdapterPlatEntity;

  public PlatDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterEtapeEntity = new EntityInsertionAdapter<EtapeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR ABORT: a step id that already exists raises a constraint error, so a dish's
        // old steps must be deleted before its steps are written again.
        return "INSERT OR ABORT INTO `etape` (`id`,`platId`,`position`,`nom`,`duree`,`instructions`,`alarmeDebut`,`alarmeFin`,`typeContrainte`,`margeMax`,`parallele`,`tache`,`toleranceSecondes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EtapeEntity entity) {
        // Parameter numbers follow the column list of the INSERT, 1 to 13; changing that list
        // means renumbering every bind.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getPlatId());
        statement.bindLong(3, entity.getPosition());
        statement.bindString(4, entity.getNom());
        // A null from the converter is bound as NULL; the step loader below rejects a NULL duree
        // with IllegalStateException.
        final Long _tmp = convertisseurs.dureeVersMillis(entity.getDuree());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
        if (entity.getInstructions() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getInstructions());
        }
        // Booleans are stored as 1 or 0 and read back as true for any non-zero value.
        statement.bindLong(7, entity.getAlarmeDebut() ? 1 : 0);
        statement.bindLong(8, entity.getAlarmeFin() ? 1 : 0);
        if (entity.getTypeContrainte() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTypeContrainte());
        }
        final Long _tmp_1 = convertisseurs.dureeVersMillis(entity.getMargeMax());
        if (_tmp_1 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_1);
        }
        statement.bindLong(11, entity.getParallele() ? 1 : 0);
        statement.bindLong(12, entity.getTache() ? 1 : 0);
        // Already in whole seconds, so bound without conversion, unlike duree and margeMax.
        if (entity.getToleranceSecondes() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getToleranceSecondes());
        }
      }
    };
    this.insertionAdapterRendezVousEntity = new EntityInsertionAdapter<RendezVousEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `rendez_vous` (`etapeId`,`cibleId`,`position`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RendezVousEntity entity) {
        // etapeId is the step that waits, cibleId the step it waits for, and position the target's
        // rank in that step's attendFinDe list.
        statement.bindString(1, entity.getEtapeId());
        statement.bindString(2, entity.getCibleId());
        statement.bindLong(3, entity.getPosition());
      }
    };
    this.preparedStmtSupprimerRendezVousDe = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Must run before supprimerEtapesDe: the subquery finds the dish's steps only while they
        // are still there.
        final String _query = "DELETE FROM rendez_vous WHERE etapeId IN (SELECT id FROM etape WHERE platId = ?)";
        return _query;
      }
    };
    this.preparedStmtSupprimerEtapesDe = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every step of the dish; for a dish with no steps it changes no row.
        final String _query = "DELETE FROM etape WHERE platId = ?";
        return _query;
      }
    };
    this.preparedStmtSupprimer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The steps and their rendez-vous go with the dish (ON DELETE CASCADE); a menu_plat row
        // still naming it makes the delete fail (ON DELETE RESTRICT).
        final String _query = "DELETE FROM plat WHERE id = ?";
        return _query;
      }
    };
    // Both halves bind through lierPlat, so the INSERT and the UPDATE always send the same nine
    // values in the same order.
    this.upsertionAdapterPlatEntity = new EntityUpsertionAdapter<PlatEntity>(new EntityInsertionAdapter<PlatEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // As for menus: a plain INSERT, and on a uniqueness conflict the UPDATE below, so a dish
        // that menus use is overwritten in place rather than deleted and inserted again.
        return "INSERT INTO `plat` (`id`,`position`,`nom`,`description`,`transitionService`,`margeService`,`offset`,`dateCreation`,`dateModification`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PlatEntity entity) {
        lierPlat(statement, entity);
      }
    }, new EntityDeletionOrUpdateAdapter<PlatEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET rewrites id with the same value the WHERE matches, so the row keeps its key and
        // rows referring to it stay attached.
        return "UPDATE `plat` SET `id` = ?,`position` = ?,`nom` = ?,`description` = ?,`transitionService` = ?,`margeService` = ?,`offset` = ?,`dateCreation` = ?,`dateModification` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PlatEntity entity) {
        lierPlat(statement, entity);
        // The tenth parameter is the WHERE id, after the nine SET values.
        statement.bindString(10, entity.getId());
      }
    });
  }

  /** Binds the nine columns of plat, in the order of the INSERT and of the UPDATE's SET. */
  private void lierPlat(@NonNull final SupportSQLiteStatement statement,
      @NonNull final PlatEntity entity) {
    statement.bindString(1, entity.getId());
    statement.bindLong(2, entity.getPosition());
    statement.bindString(3, entity.getNom());
    // description is optional: NULL when absent, and read back as null.
    if (entity.getDescription() == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, entity.getDescription());
    }
    // Bound with bindString and no null check; the read side takes it as a plain string, and
    // versPlat requires it to decode to a transition.
    statement.bindString(5, entity.getTransitionService());
    // margeService is NULL unless the service transition is FlottantBorne, because Plat.versEntite
    // writes Transition.margeMax here.
    final Long _tmp = convertisseurs.dureeVersMillis(entity.getMargeService());
    if (_tmp == null) {
      statement.bindNull(6);
    } else {
      statement.bindLong(6, _tmp);
    }
    // offset is converted like the margin, but a NULL offset makes tous() throw when it reads the
    // row.
    final Long _tmp_1 = convertisseurs.dureeVersMillis(entity.getOffset());
    if (_tmp_1 == null) {
      statement.bindNull(7);
    } else {
      statement.bindLong(7, _tmp_1);
    }
    // Dates go in as ISO text through instantVersIso and come back through isoVersInstant.
    final String _tmp_2 = convertisseurs.instantVersIso(entity.getDateCreation());
    if (_tmp_2 == null) {
      statement.bindNull(8);
    } else {
      statement.bindString(8, _tmp_2);
    }
    final String _tmp_3 = convertisseurs.instantVersIso(entity.getDateModification());
    if (_tmp_3 == null) {
      statement.bindNull(9);
    } else {
      statement.bindString(9, _tmp_3);
    }
  }

  @Override
  public void enregistrer(@NonNull final PlatEntity plat) {
    // Throws when called from a coroutine context that inherited a suspending Room transaction,
    // before any transaction is opened here.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      upsertionAdapterPlatEntity.upsert(plat);
      // Success is marked only when the upsert returns normally; otherwise endTransaction rolls
      // the write back and the exception propagates.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insererEtapes(@NonNull final List<EtapeEntity> etapes) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // All steps go through one statement inside one transaction, so if any row fails none of the
      // batch is kept. An empty list inserts nothing.
      insertionAdapterEtapeEntity.insert(etapes);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insererRendezVous(@NonNull final List<RendezVousEntity> rendezVous) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Same all-or-nothing batch for the links.
      insertionAdapterRendezVousEntity.insert(rendezVous);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void supprimerRendezVousDe(@NonNull final String platId) {
    executer(preparedStmtSupprimerRendezVousDe, platId);
  }

  @Override
  public void supprimerEtapesDe(@NonNull final String platId) {
    executer(preparedStmtSupprimerEtapesDe, platId);
  }

  @Override
  public void supprimer(@NonNull final String id) {
    // Deleting an id that no row has changes nothing and raises no error.
    executer(preparedStmtSupprimer, id);
  }

  /** Runs a shared one-argument statement in its own transaction, then hands it back. */
  private void executer(@NonNull final SharedSQLiteStatement partage, @NonNull final String argument) {
    db.assertNotSuspendingTransaction();
    // acquire hands out the statement's cached compiled form, so the argument is bound only after
    // acquiring. The statement is always released in the outer finally, even when the update
    // throws.
    final SupportSQLiteStatement _stmt = partage.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, argument);
    try {
      db.beginTransaction();
      try {
        // The affected-row count is discarded, so deleting nothing is not told apart from deleting
        // rows.
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      partage.release(_stmt);
    }
  }

  @Override
  public boolean existe(@NonNull final String id) {
    // DepotRoom.enregistrerMenu asks this for each dish of a menu: the dish must be in the
    // catalogue.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM plat WHERE id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // EXISTS yields exactly one row holding 0 or 1, so the result is true only when a plat row
      // has that id.
      return _cursor.moveToFirst() && _cursor.getInt(0) != 0;
    } finally {
      // The cursor is closed and the query returned to Room's pool on every path.
      _cursor.close();
      _statement.release();
    }
  }

  // Highest stored position, e.g. 7 for positions 0, 3 and 7. An empty table also gives 0, the
  // same as a single dish at position 0.
  @Override
  public int positionMax() {
    // COALESCE gives 0 on an empty table instead of NULL.
    final String _sql = "SELECT COALESCE(MAX(position), 0) FROM plat";
    return entier(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public int nombreDEtapes(@NonNull final String platId) {
    final String _sql = "SELECT COUNT(*) FROM etape WHERE platId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, platId);
    // An unknown dish id and a dish without steps both give 0.
    return entier(_statement);
  }

  /** The single integer of an aggregate query (which always returns one row). */
  private int entier(@NonNull final RoomSQLiteQuery _statement) {
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public Integer positionDe(@NonNull final String id) {
    // Returns null when no dish has this id, and its position otherwise.
    final String _sql = "SELECT position FROM plat WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        _result = _cursor.getInt(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<String> menusQuiUtilisent(@NonNull final String platId) {
    // The names of the menus, in their list order, as the other depots give them to
    // PlatUtiliseException.
    final String _sql = "SELECT m.nom FROM menu_plat AS mp JOIN menu AS m ON m.id = mp.menuId WHERE mp.platId = ? ORDER BY m.position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, platId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Sized from the row count. The JOIN yields one name per menu_plat row naming the dish, so a
      // menu linked to it twice appears twice.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<PlatAvecEtapes> tous() {
    // Dishes come back in position order; their steps and links are loaded separately and attached
    // by id.
    final String _sql = "SELECT * FROM plat ORDER BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // One transaction covers the dish query and the relation queries, so the dishes, their steps
    // and the rendez-vous are read from one consistent state.
    db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(db, _statement, true, null);
      try {
        // Column indexes are looked up by name once; a missing column throws before any row is
        // read.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
        final int _cursorIndexOfNom = CursorUtil.getColumnIndexOrThrow(_cursor, "nom");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfTransitionService = CursorUtil.getColumnIndexOrThrow(_cursor, "transitionService");
        final int _cursorIndexOfMargeService = CursorUtil.getColumnIndexOrThrow(_cursor, "margeService");
        final int _cursorIndexOfOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "offset");
        final int _cursorIndexOfDateCreation = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreation");
        final int _cursorIndexOfDateModification = CursorUtil.getColumnIndexOrThrow(_cursor, "dateModification");
        // Keyed by dish id; every id gets an empty list first, so a dish with no step row gets an
        // empty list rather than null.
        final ArrayMap<String, ArrayList<EtapeAvecRendezVous>> _collectionEtapes = new ArrayMap<String, ArrayList<EtapeAvecRendezVous>>();
        // The first pass only collects the dish ids that key the step lookup.
        while (_cursor.moveToNext()) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfId);
          if (!_collectionEtapes.containsKey(_tmpKey)) {
            _collectionEtapes.put(_tmpKey, new ArrayList<EtapeAvecRendezVous>());
          }
        }
        // Rewinds before the first row, so the second loop's moveToNext starts at the beginning
        // again.
        _cursor.moveToPosition(-1);
        // Fills every dish's list with its steps, in one query, before any PlatEntity is built.
        __fetchRelationshipEtapeAsbeBeltaviaKitchenflowPersistanceEtapeAvecRendezVous(_collectionEtapes);
        final List<PlatAvecEtapes> _result = new ArrayList<PlatAvecEtapes>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final String _tmpId = _cursor.getString(_cursorIndexOfId);
          final int _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
          final String _tmpNom = _cursor.getString(_cursorIndexOfNom);
          final String _tmpDescription = _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription);
          final String _tmpTransitionService = _cursor.getString(_cursorIndexOfTransitionService);
          // A NULL margin stays null; versPlat accepts that for every transition except
          // FLOTTANT_BORNE.
          final Duration _tmpMargeService = convertisseurs.millisVersDuree(_cursor.isNull(_cursorIndexOfMargeService) ? null : _cursor.getLong(_cursorIndexOfMargeService));
          final Duration _tmpOffset = convertisseurs.millisVersDuree(_cursor.isNull(_cursorIndexOfOffset) ? null : _cursor.getLong(_cursorIndexOfOffset));
          // A NULL offset aborts the whole load: the exception leaves the transaction unmarked,
          // and the finally blocks still close the cursor.
          if (_tmpOffset == null) {
            throw new IllegalStateException("Expected NON-NULL 'java.time.Duration', but it was NULL.");
          }
          final Instant _tmpDateCreation = convertisseurs.isoVersInstant(_cursor.isNull(_cursorIndexOfDateCreation) ? null : _cursor.getString(_cursorIndexOfDateCreation));
          final Instant _tmpDateModification = convertisseurs.isoVersInstant(_cursor.isNull(_cursorIndexOfDateModification) ? null : _cursor.getString(_cursorIndexOfDateModification));
          final PlatEntity _item = new PlatEntity(_tmpId,_tmpPosition,_tmpNom,_tmpDescription,_tmpTransitionService,_tmpMargeService,_tmpOffset,_tmpDateCreation,_tmpDateModification);
          // Never null here, because the first pass put a list under every dish id.
          final ArrayList<EtapeAvecRendezVous> _tmpEtapesCollection = _collectionEtapes.get(_tmpId);
          _result.add(new PlatAvecEtapes(_item,_tmpEtapesCollection));
        }
        // Marked successful only after every row has converted; the transaction only reads, so
        // this just ends it without changes.
        db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No converter class is requested from Room: the conversions go through the Convertisseurs
    // field.
    return Collections.emptyList();
  }

  // Loads the steps of every dish id among the map's keys and appends each step, with its links,
  // to its dish's list.
  private void __fetchRelationshipEtapeAsbeBeltaviaKitchenflowPersistanceEtapeAvecRendezVous(
      @NonNull final ArrayMap<String, ArrayList<EtapeAvecRendezVous>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // No dish ids: nothing to query, and the lists stay empty.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Above 999 keys, SQLite's classic limit on bound parameters, the map is split and this method
    // runs on each part of at most 999 keys. For example, 2500 dishes give three step queries of
    // 999, 999 and 502 ids, each loading its own links.
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipEtapeAsbeBeltaviaKitchenflowPersistanceEtapeAvecRendezVous(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // There is no ORDER BY: steps reach each list in whatever order SQLite returns them, and
    // PlatAvecEtapes.versPlat sorts them by position.
    _stringBuilder.append("SELECT `id`,`platId`,`position`,`nom`,`duree`,`instructions`,`alarmeDebut`,`alarmeFin`,`typeContrainte`,`margeMax`,`parallele`,`tache`,`toleranceSecondes` FROM `etape` WHERE `platId` IN (");
    final int _inputSize = __mapKeySet.size();
    // One placeholder per key, e.g. three dish ids give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    // This cursor is read twice: once for step ids, once to build the steps.
    final Cursor _cursor = DBUtil.query(db, _stmt, true, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "platId");
      // Without a platId column no step can be matched, and the lists stay as they are.
      if (_itemKeyIndex == -1) {
        return;
      }
      // The rendez-vous of each step, keyed by step id, fetched in one more query.
      final ArrayMap<String, ArrayList<RendezVousEntity>> _collectionRendezVous = new ArrayMap<String, ArrayList<RendezVousEntity>>();
      while (_cursor.moveToNext()) {
        // Column 0 is the step id, the key under which its links are collected.
        final String _tmpKey = _cursor.getString(0);
        if (!_collectionRendezVous.containsKey(_tmpKey)) {
          _collectionRendezVous.put(_tmpKey, new ArrayList<RendezVousEntity>());
        }
      }
      // Rewinds so the second loop reads the same steps again from the start.
      _cursor.moveToPosition(-1);
      // Links for all these steps are loaded before any step object is built, in the same 999-key
      // batches when needed.
      __fetchRelationshipRendezVousAsbeBeltaviaKitchenflowPersistanceRendezVousEntity(_collectionRendezVous);
      // These fixed indexes follow the column order of the SELECT above.
      while (_cursor.moveToNext()) {
        // A step whose platId is not among the keys is skipped.
        final ArrayList<EtapeAvecRendezVous> _tmpRelation = _map.get(_cursor.getString(_itemKeyIndex));
        if (_tmpRelation != null) {
          final String _tmpId = _cursor.getString(0);
          final Duration _tmpDuree = convertisseurs.millisVersDuree(_cursor.isNull(4) ? null : _cursor.getLong(4));
          // A step row with a NULL duree throws, which ends tous() without a result.
          if (_tmpDuree == null) {
            throw new IllegalStateException("Expected NON-NULL 'java.time.Duration', but it was NULL.");
          }
          final EtapeEntity _item_1 = new EtapeEntity(
              _tmpId,
              _cursor.getString(1),
              _cursor.getInt(2),
              _cursor.getString(3),
              _tmpDuree,
              _cursor.isNull(5) ? null : _cursor.getString(5),
              _cursor.getInt(6) != 0,
              _cursor.getInt(7) != 0,
              _cursor.isNull(8) ? null : _cursor.getString(8),
              convertisseurs.millisVersDuree(_cursor.isNull(9) ? null : _cursor.getLong(9)),
              _cursor.getInt(10) != 0,
              _cursor.getInt(11) != 0,
              _cursor.isNull(12) ? null : _cursor.getLong(12));
          // The link list is never null, since every step id was added as a key in the first pass;
          // a step without links gets an empty list.
          _tmpRelation.add(new EtapeAvecRendezVous(_item_1, _collectionRendezVous.get(_tmpId)));
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads the links of the step ids among the map's keys and appends each link to its step's list,
  // with the same 999-key batching.
  private void __fetchRelationshipRendezVousAsbeBeltaviaKitchenflowPersistanceRendezVousEntity(
      @NonNull final ArrayMap<String, ArrayList<RendezVousEntity>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipRendezVousAsbeBeltaviaKitchenflowPersistanceRendezVousEntity(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // No ORDER BY here either; EtapeAvecRendezVous.versEtape sorts the links by position to
    // rebuild attendFinDe.
    _stringBuilder.append("SELECT `etapeId`,`cibleId`,`position` FROM `rendez_vous` WHERE `etapeId` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "etapeId");
      if (_itemKeyIndex == -1) {
        return;
      }
      while (_cursor.moveToNext()) {
        // Links whose etapeId is not a key are skipped.
        final ArrayList<RendezVousEntity> _tmpRelation = _map.get(_cursor.getString(_itemKeyIndex));
        if (_tmpRelation != null) {
          // Columns follow the SELECT: etapeId, cibleId, position.
          _tmpRelation.add(new RendezVousEntity(_cursor.getString(0), _cursor.getString(1), _cursor.getInt(2)));
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
