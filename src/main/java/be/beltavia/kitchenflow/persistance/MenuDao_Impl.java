/*
 * Implements the menu data access on top of Room and SQLite. Writes go through prepared adapters:
 * menus are upserted, while their dishes, step instances and adjusted durations are inserted into
 * three child tables keyed by menuId. Deletes are per menu id, and each statement touches a single
 * table. Reads rebuild every menu with its three child lists: the menu rows come first, then one
 * batched IN query per child table. Every public call asserts that it is not running inside a
 * suspending transaction and opens its own transaction, so a caller that wants several calls to be
 * atomic must wrap them itself. Instants are stored as ISO strings, Durations as milliseconds and
 * Booleans as 0/1, all through the one Convertisseurs instance.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class MenuDao_Impl implements MenuDao {
  // Single converter instance shared by every bind and read path below. A null Instant or Duration
  // maps to SQL NULL, and back.
  private final Convertisseurs convertisseurs = new Convertisseurs();

  private final RoomDatabase db;

  // Uses INSERT OR ABORT, so a constraint violation throws. Because insererPlats wraps the batch
  // in a transaction, that exception also rolls back rows already inserted from the same list.
  private final EntityInsertionAdapter<MenuPlatCrossRef> insertionAdapterMenuPlatCrossRef;

  private final EntityInsertionAdapter<InstanceEtapeEntity> insertionAdapterInstanceEtapeEntity;

  private final EntityInsertionAdapter<DureeAjusteeEntity> insertionAdapterDureeAjusteeEntity;

  // Shared statements are compiled once and then lent out through acquire/release, so the four
  // delete methods reuse them instead of recompiling their SQL.
  private final SharedSQLiteStatement preparedStmtSupprimerPlatsDe;

  private final SharedSQLiteStatement preparedStmtSupprimerInstancesDe;

  private final SharedSQLiteStatement preparedStmtSupprimerDureesDe;

  private final SharedSQLiteStatement preparedStmtSupprimer;

  // Upsert tries the INSERT adapter first and falls back to the UPDATE adapter when the insert
  // hits a unique-constraint conflict on the menu key.
  private final EntityUpsertionAdapter<MenuEntity> upsertionAdapterMenuEntity;

  // Only the SQL text and the bind logic are set up here; the statements themselves are compiled
  // by Room when first used.
  public MenuDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterMenuPlatCrossRef = new EntityInsertionAdapter<MenuPlatCrossRef>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `menu_plat` (`menuId`,`platId`,`position`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MenuPlatCrossRef entity) {
        // Bind indices are 1-based and must follow the column order in the INSERT text above:
        // menuId, platId, position.
        statement.bindString(1, entity.getMenuId());
        statement.bindString(2, entity.getPlatId());
        statement.bindLong(3, entity.getPosition());
      }
    };
    this.insertionAdapterInstanceEtapeEntity = new EntityInsertionAdapter<InstanceEtapeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `instance_etape` (`menuId`,`etapeId`,`debutReelle`,`finReelle`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InstanceEtapeEntity entity) {
        statement.bindString(1, entity.getMenuId());
        statement.bindString(2, entity.getEtapeId());
        // The converter can return null, so each instant column binds NULL explicitly rather than
        // passing null to bindString.
        final String _tmp = convertisseurs.instantVersIso(entity.getDebutReelle());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        final String _tmp_1 = convertisseurs.instantVersIso(entity.getFinReelle());
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp_1);
        }
      }
    };
    this.insertionAdapterDureeAjusteeEntity = new EntityInsertionAdapter<DureeAjusteeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `duree_ajustee` (`menuId`,`etapeId`,`duree`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DureeAjusteeEntity entity) {
        statement.bindString(1, entity.getMenuId());
        statement.bindString(2, entity.getEtapeId());
        // The duration is stored as a millisecond count, for example 90 seconds becomes 90000, or
        // NULL when the converter returns null.
        final Long _tmp = convertisseurs.dureeVersMillis(entity.getDuree());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
      }
    };
    this.preparedStmtSupprimerPlatsDe = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM menu_plat WHERE menuId = ?";
        return _query;
      }
    };
    this.preparedStmtSupprimerInstancesDe = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM instance_etape WHERE menuId = ?";
        return _query;
      }
    };
    this.preparedStmtSupprimerDureesDe = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM duree_ajustee WHERE menuId = ?";
        return _query;
      }
    };
    this.preparedStmtSupprimer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM menu WHERE id = ?";
        return _query;
      }
    };
    // The insert half of the menu upsert. Its bind order must match the eight columns listed in
    // the INSERT.
    this.upsertionAdapterMenuEntity = new EntityUpsertionAdapter<MenuEntity>(new EntityInsertionAdapter<MenuEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `menu` (`id`,`position`,`nom`,`heureCible`,`etat`,`dateCreation`,`dateModification`,`enMarche`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MenuEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getPosition());
        statement.bindString(3, entity.getNom());
        final String _tmp = convertisseurs.instantVersIso(entity.getHeureCible());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp);
        }
        statement.bindString(5, entity.getEtat());
        final String _tmp_1 = convertisseurs.instantVersIso(entity.getDateCreation());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        final String _tmp_2 = convertisseurs.instantVersIso(entity.getDateModification());
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_2);
        }
        // enMarche has three states: null binds NULL, true binds 1, false binds 0.
        final Integer _tmp_3;
        if (entity.getEnMarche() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = entity.getEnMarche() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
      }
    }, new EntityDeletionOrUpdateAdapter<MenuEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id column is rewritten, but it receives the same value as the WHERE clause (index 1
        // and index 9 both come from getId), so the key never changes.
        return "UPDATE `menu` SET `id` = ?,`position` = ?,`nom` = ?,`heureCible` = ?,`etat` = ?,`dateCreation` = ?,`dateModification` = ?,`enMarche` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MenuEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getPosition());
        statement.bindString(3, entity.getNom());
        final String _tmp = convertisseurs.instantVersIso(entity.getHeureCible());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp);
        }
        statement.bindString(5, entity.getEtat());
        final String _tmp_1 = convertisseurs.instantVersIso(entity.getDateCreation());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        final String _tmp_2 = convertisseurs.instantVersIso(entity.getDateModification());
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_2);
        }
        final Integer _tmp_3;
        if (entity.getEnMarche() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = entity.getEnMarche() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
        // Binds the ninth placeholder, the WHERE id, to the entity's own id. The update therefore
        // targets exactly the row that made the insert conflict.
        statement.bindString(9, entity.getId());
      }
    });
  }

  @Override
  public void insererPlats(@NonNull final List<MenuPlatCrossRef> references) {
    // Room guard: it fails fast if this blocking call is made from a context inherited from a
    // suspending transaction.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Inserts each element of the list in order. An empty list commits a transaction that
      // changed nothing.
      insertionAdapterMenuPlatCrossRef.insert(references);
      // This line is reached only when every insert succeeded. Otherwise endTransaction in the
      // finally block rolls the batch back.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insererInstances(@NonNull final List<InstanceEtapeEntity> instances) {
    // Same transactional batch pattern as insererPlats, applied to the instance_etape table.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapterInstanceEtapeEntity.insert(instances);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insererDurees(@NonNull final List<DureeAjusteeEntity> durees) {
    // Same transactional batch pattern, applied to the duree_ajustee table.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapterDureeAjusteeEntity.insert(durees);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void supprimerPlatsDe(@NonNull final String menuId) {
    db.assertNotSuspendingTransaction();
    // The borrowed statement is released in the outer finally, so it goes back to the pool even
    // when the delete or the transaction throws.
    final SupportSQLiteStatement _stmt = preparedStmtSupprimerPlatsDe.acquire();
    int _argIndex = 1;
    // An id with no matching rows deletes nothing and raises no error.
    _stmt.bindString(_argIndex, menuId);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      preparedStmtSupprimerPlatsDe.release(_stmt);
    }
  }

  @Override
  public void supprimerInstancesDe(@NonNull final String menuId) {
    // Same acquire, bind, delete and release sequence as supprimerPlatsDe, applied to
    // instance_etape.
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = preparedStmtSupprimerInstancesDe.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, menuId);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      preparedStmtSupprimerInstancesDe.release(_stmt);
    }
  }

  @Override
  public void supprimerDureesDe(@NonNull final String menuId) {
    // Same acquire, bind, delete and release sequence, applied to duree_ajustee.
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = preparedStmtSupprimerDureesDe.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, menuId);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      preparedStmtSupprimerDureesDe.release(_stmt);
    }
  }

  @Override
  public void supprimer(@NonNull final String id) {
    // This statement deletes only from the menu table. Child rows are removed by the three
    // supprimer*De methods.
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = preparedStmtSupprimer.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      preparedStmtSupprimer.release(_stmt);
    }
  }

  @Override
  public void enregistrer(@NonNull final MenuEntity menu) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Inserts a new menu or, if its id already exists, overwrites every column of that row.
      upsertionAdapterMenuEntity.upsert(menu);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  @NonNull
  public List<MenuAvecDetails> tous() {
    // The unfiltered SELECT * makes every menu row a parent. Column positions are then resolved by
    // name just below.
    final String _sql = "SELECT * FROM menu";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // A single transaction covers the parent query and the three child queries, so they all read
    // the same state of the database.
    db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
        final int _cursorIndexOfNom = CursorUtil.getColumnIndexOrThrow(_cursor, "nom");
        final int _cursorIndexOfHeureCible = CursorUtil.getColumnIndexOrThrow(_cursor, "heureCible");
        final int _cursorIndexOfEtat = CursorUtil.getColumnIndexOrThrow(_cursor, "etat");
        final int _cursorIndexOfDateCreation = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreation");
        final int _cursorIndexOfDateModification = CursorUtil.getColumnIndexOrThrow(_cursor, "dateModification");
        final int _cursorIndexOfEnMarche = CursorUtil.getColumnIndexOrThrow(_cursor, "enMarche");
        // One map per child table, keyed by menu id. Each map is filled with an empty list per
        // menu before fetching, so a menu without children gets an empty list, never null.
        final ArrayMap<String, ArrayList<MenuPlatCrossRef>> _collectionPlats = new ArrayMap<String, ArrayList<MenuPlatCrossRef>>();
        final ArrayMap<String, ArrayList<InstanceEtapeEntity>> _collectionInstances = new ArrayMap<String, ArrayList<InstanceEtapeEntity>>();
        final ArrayMap<String, ArrayList<DureeAjusteeEntity>> _collectionDurees = new ArrayMap<String, ArrayList<DureeAjusteeEntity>>();
        // The first pass over the cursor only collects keys; the menu objects are built in the
        // second pass.
        while (_cursor.moveToNext()) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfId);
          if (!_collectionPlats.containsKey(_tmpKey)) {
            _collectionPlats.put(_tmpKey, new ArrayList<MenuPlatCrossRef>());
          }
          final String _tmpKey_1 = _cursor.getString(_cursorIndexOfId);
          if (!_collectionInstances.containsKey(_tmpKey_1)) {
            _collectionInstances.put(_tmpKey_1, new ArrayList<InstanceEtapeEntity>());
          }
          final String _tmpKey_2 = _cursor.getString(_cursorIndexOfId);
          if (!_collectionDurees.containsKey(_tmpKey_2)) {
            _collectionDurees.put(_tmpKey_2, new ArrayList<DureeAjusteeEntity>());
          }
        }
        // Rewinding to -1 lets the next moveToNext loop start again at the first row.
        _cursor.moveToPosition(-1);
        // Each fetch fills the lists already stored in its map, matching child rows by their
        // menuId.
        __fetchRelationshipMenuPlatAsbemetasoftKitchenflowDataModelMenuPlatCrossRef(_collectionPlats);
        __fetchRelationshipInstanceEtapeAsbemetasoftKitchenflowDataModelInstanceEtapeEntity(_collectionInstances);
        __fetchRelationshipDureeAjusteeAsbemetasoftKitchenflowDataModelDureeAjusteeEntity(_collectionDurees);
        // The result list is sized to the number of menu rows, because each row yields exactly one
        // MenuAvecDetails.
        final List<MenuAvecDetails> _result = new ArrayList<MenuAvecDetails>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final MenuEntity _item_1;
          final String _tmpId;
          _tmpId = _cursor.getString(_cursorIndexOfId);
          final int _tmpPosition;
          _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
          final String _tmpNom;
          _tmpNom = _cursor.getString(_cursorIndexOfNom);
          final Instant _tmpHeureCible;
          final String _tmp;
          // A NULL heureCible stays null after conversion; the column is optional.
          if (_cursor.isNull(_cursorIndexOfHeureCible)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfHeureCible);
          }
          _tmpHeureCible = convertisseurs.isoVersInstant(_tmp);
          final String _tmpEtat;
          _tmpEtat = _cursor.getString(_cursorIndexOfEtat);
          final Instant _tmpDateCreation;
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfDateCreation)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfDateCreation);
          }
          _tmpDateCreation = convertisseurs.isoVersInstant(_tmp_1);
          // dateCreation is required. A NULL value, or any string the converter turns into null,
          // throws here, which aborts the whole read and leaves the transaction unmarked.
          if (_tmpDateCreation == null) {
            throw new IllegalStateException("Expected NON-NULL 'java.time.Instant', but it was NULL.");
          }
          final Instant _tmpDateModification;
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfDateModification)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfDateModification);
          }
          _tmpDateModification = convertisseurs.isoVersInstant(_tmp_2);
          final Boolean _tmpEnMarche;
          final Integer _tmp_3;
          // enMarche is read back as NULL → null, 0 → false and any other integer → true, so a
          // stored 2 also reads as true.
          if (_cursor.isNull(_cursorIndexOfEnMarche)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getInt(_cursorIndexOfEnMarche);
          }
          if (_tmp_3 == null) {
            _tmpEnMarche = null;
          } else {
            _tmpEnMarche = _tmp_3 != 0;
          }
          _item_1 = new MenuEntity(_tmpId,_tmpPosition,_tmpNom,_tmpHeureCible,_tmpEtat,_tmpDateCreation,_tmpDateModification,_tmpEnMarche);
          // The lists are looked up by the same id string that was used as the key in the first
          // pass, so each lookup finds the list seeded there.
          final ArrayList<MenuPlatCrossRef> _tmpPlatsCollection = _collectionPlats.get(_cursor.getString(_cursorIndexOfId));
          final ArrayList<InstanceEtapeEntity> _tmpInstancesCollection = _collectionInstances.get(_cursor.getString(_cursorIndexOfId));
          final ArrayList<DureeAjusteeEntity> _tmpDureesCollection = _collectionDurees.get(_cursor.getString(_cursorIndexOfId));
          _result.add(new MenuAvecDetails(_item_1,_tmpPlatsCollection,_tmpInstancesCollection,_tmpDureesCollection));
        }
        // The transaction is marked successful even though this is a read-only query; the mark
        // lets endTransaction commit rather than roll back.
        db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor and the pooled query are released before endTransaction runs in the outer
        // finally.
        _cursor.close();
        _statement.release();
      }
    } finally {
      db.endTransaction();
    }
  }

  @Override
  @Nullable
  public Integer positionDe(@NonNull final String id) {
    final String _sql = "SELECT position FROM menu WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Integer _result;
      // At most one row is read; if the id matched several rows, only the first would count.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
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
  public int positionMax() {
    // IFNULL makes an empty table yield -1, so positionMax() + 1 gives 0 for the first menu. With
    // positions 0, 1 and 2 stored, the result is 2.
    final String _sql = "SELECT IFNULL(MAX(position), -1) FROM menu";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int compterReferences() {
    // Counts rows across all menus, not per menu. The same holds for the two count methods below.
    final String _sql = "SELECT COUNT(*) FROM menu_plat";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int compterInstances() {
    final String _sql = "SELECT COUNT(*) FROM instance_etape";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int compterDureesAjustees() {
    final String _sql = "SELECT COUNT(*) FROM duree_ajustee";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in the map with the menu_plat rows whose menuId equals that list's key. An
  // empty map returns at once, with no query.
  private void __fetchRelationshipMenuPlatAsbemetasoftKitchenflowDataModelMenuPlatCrossRef(
      @NonNull final ArrayMap<String, ArrayList<MenuPlatCrossRef>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // SQLite caps the number of bound parameters, so a map with more than 999 keys is split by
    // RelationUtil into chunks that come back through this method. For example, 2500 keys become
    // 999, 999 and 502.
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipMenuPlatAsbemetasoftKitchenflowDataModelMenuPlatCrossRef(map);
        return Unit.INSTANCE;
      });
      return;
    }
    // Builds one placeholder per key, so three keys give "IN (?,?,?)".
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `menuId`,`platId`,`position` FROM `menu_plat` WHERE `menuId` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the key count, because the IN list holds the only parameters.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound from index 1 in key-set iteration order, one per placeholder.
    for (String _item : __mapKeySet) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(db, _stmt, false, null);
    try {
      // If the menuId column were absent from the result, the method returns and every list stays
      // as it was: empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "menuId");
      if (_itemKeyIndex == -1) {
        return;
      }
      // These indices are fixed by the column order of the SELECT built above.
      final int _cursorIndexOfMenuId = 0;
      final int _cursorIndexOfPlatId = 1;
      final int _cursorIndexOfPosition = 2;
      while (_cursor.moveToNext()) {
        // Rows whose menuId has no list in the map are skipped.
        final ArrayList<MenuPlatCrossRef> _tmpRelation = _map.get(_cursor.getString(_itemKeyIndex));
        if (_tmpRelation != null) {
          final MenuPlatCrossRef _item_1;
          final String _tmpMenuId;
          _tmpMenuId = _cursor.getString(_cursorIndexOfMenuId);
          final String _tmpPlatId;
          _tmpPlatId = _cursor.getString(_cursorIndexOfPlatId);
          final int _tmpPosition;
          _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
          _item_1 = new MenuPlatCrossRef(_tmpMenuId,_tmpPlatId,_tmpPosition);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  private void __fetchRelationshipInstanceEtapeAsbemetasoftKitchenflowDataModelInstanceEtapeEntity(
      @NonNull final ArrayMap<String, ArrayList<InstanceEtapeEntity>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipInstanceEtapeAsbemetasoftKitchenflowDataModelInstanceEtapeEntity(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Same batched IN pattern as the dish fetch, selecting the four instance_etape columns.
    _stringBuilder.append("SELECT `menuId`,`etapeId`,`debutReelle`,`finReelle` FROM `instance_etape` WHERE `menuId` IN (");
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
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "menuId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfMenuId = 0;
      final int _cursorIndexOfEtapeId = 1;
      final int _cursorIndexOfDebutReelle = 2;
      final int _cursorIndexOfFinReelle = 3;
      while (_cursor.moveToNext()) {
        final ArrayList<InstanceEtapeEntity> _tmpRelation = _map.get(_cursor.getString(_itemKeyIndex));
        if (_tmpRelation != null) {
          final InstanceEtapeEntity _item_1;
          final String _tmpMenuId;
          _tmpMenuId = _cursor.getString(_cursorIndexOfMenuId);
          final String _tmpEtapeId;
          _tmpEtapeId = _cursor.getString(_cursorIndexOfEtapeId);
          final Instant _tmpDebutReelle;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfDebutReelle)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfDebutReelle);
          }
          // debutReelle is required. A NULL value, or one the converter turns into null, throws
          // and aborts the read in tous.
          _tmpDebutReelle = convertisseurs.isoVersInstant(_tmp);
          if (_tmpDebutReelle == null) {
            throw new IllegalStateException("Expected NON-NULL 'java.time.Instant', but it was NULL.");
          }
          final Instant _tmpFinReelle;
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfFinReelle)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfFinReelle);
          }
          // finReelle may stay null.
          _tmpFinReelle = convertisseurs.isoVersInstant(_tmp_1);
          _item_1 = new InstanceEtapeEntity(_tmpMenuId,_tmpEtapeId,_tmpDebutReelle,_tmpFinReelle);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  private void __fetchRelationshipDureeAjusteeAsbemetasoftKitchenflowDataModelDureeAjusteeEntity(
      @NonNull final ArrayMap<String, ArrayList<DureeAjusteeEntity>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipDureeAjusteeAsbemetasoftKitchenflowDataModelDureeAjusteeEntity(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Same batched IN pattern, selecting the three duree_ajustee columns.
    _stringBuilder.append("SELECT `menuId`,`etapeId`,`duree` FROM `duree_ajustee` WHERE `menuId` IN (");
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
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "menuId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfMenuId = 0;
      final int _cursorIndexOfEtapeId = 1;
      final int _cursorIndexOfDuree = 2;
      while (_cursor.moveToNext()) {
        final ArrayList<DureeAjusteeEntity> _tmpRelation = _map.get(_cursor.getString(_itemKeyIndex));
        if (_tmpRelation != null) {
          final DureeAjusteeEntity _item_1;
          final String _tmpMenuId;
          _tmpMenuId = _cursor.getString(_cursorIndexOfMenuId);
          final String _tmpEtapeId;
          _tmpEtapeId = _cursor.getString(_cursorIndexOfEtapeId);
          final Duration _tmpDuree;
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfDuree)) {
            _tmp = null;
          } else {
            // The duration is read as a millisecond count; a NULL column stays null for the check
            // below.
            _tmp = _cursor.getLong(_cursorIndexOfDuree);
          }
          _tmpDuree = convertisseurs.millisVersDuree(_tmp);
          // A null Duration throws, which aborts the whole read in tous, because the adjusted
          // duration is a required field.
          if (_tmpDuree == null) {
            throw new IllegalStateException("Expected NON-NULL 'java.time.Duration', but it was NULL.");
          }
          _item_1 = new DureeAjusteeEntity(_tmpMenuId,_tmpEtapeId,_tmpDuree);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
