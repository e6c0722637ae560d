/*
 * Opens and maintains the app's local SQLite database through OrmLite. On a fresh install it
 * creates every entity table at once; when the stored version is lower than the current one, it
 * migrates the schema step by step. The framework calls onCreate or onUpgrade. onUpgrade enters a
 * switch at the stored version and falls through every later case, so each case holds only the
 * changes that the next version introduced. Three data-fixing methods run during the version 3 and
 * 4 steps to fill columns those steps have just added. The rest of the class hands out one lazily
 * created DAO per entity, cached in a field so repeated calls return the same object.
 */
package com.brasario.main.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.model.Attributes;
import com.brasario.main.model.AttributesCategories;
import com.brasario.main.model.ClusterInfo;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.FriendRequest;
import com.brasario.main.model.Friends;
import com.brasario.main.model.GridInfo;
import com.brasario.main.model.HaloAttributes;
import com.brasario.main.model.HaloTable;
import com.brasario.main.model.MessageTable;
import com.brasario.main.model.MyInt;
import com.brasario.main.model.NotificationTable;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.model.PendingUploads;
import com.brasario.main.model.PurchasedItem;
import com.brasario.main.model.ResponseTable;
import com.brasario.main.model.StoreItems;
import com.brasario.main.model.UserAttributes;
import com.brasario.main.model.UserImages;
import com.brasario.main.model.UserTable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * Extending OrmLiteSqliteOpenHelper gives onCreate and onUpgrade a ConnectionSource that
 * TableUtils can use, and provides the getDao method that every getter below relies on.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * This name and DATABASE_VERSION are both passed to the superclass constructor. A different
     * file name opens a separate, empty database that goes through onCreate instead of any
     * migration.
     */
    public static final String DATABASE_NAME = "grabHalodev.sqlite";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 23;

    private static final String TAG = DatabaseHelper.class.getName();
    /**
     * Stored because onUpgrade receives no context of its own, yet the version 3, 4 and 15 steps
     * pass one on. Step 15 checks this field for null; the other steps pass it without a check.
     */
    private Context context;
    /**
     * Each DAO field starts null and is filled on first use by its getter. The second type
     * parameter is the primary key type: String for GridInfo, PurchasedItem and Attributes, and
     * Integer for all the others.
     */
    private Dao<ContactTable, Integer> contactDao = null;
    private Dao<HaloTable, Integer> haloDao = null;
    private Dao<ResponseTable, Integer> responseDao = null;
    private Dao<UserTable, Integer> userDao = null;
    private Dao<PendingRequest, Integer> pendingRequestDao = null;
    private Dao<GridInfo, String> gridInfoDao = null;
    private Dao<ClusterInfo, Integer> clusterInfoDao = null;
    private Dao<StoreItems, Integer> storeItemsDao = null;
    private Dao<PurchasedItem, String> purchasedItemDao = null;
    private Dao<FriendRequest, Integer> friendRequestDao = null;
    private Dao<Friends, Integer> friendsDao = null;
    private Dao<MessageTable, Integer> messageDao = null;
    private Dao<ConversationTable, Integer> conversationDao = null;
    private Dao<MyInt, Integer> myIntDao = null;
    private Dao<Attributes, String> attributesDao = null;
    private Dao<HaloAttributes, Integer> haloattributesDao = null;
    private Dao<PendingUploads, Integer> pendingUploadsDao = null;
    private Dao<UserImages, Integer> userImagesDao = null;
    private Dao<AttributesCategories, Integer> attributesCategoriesDao = null;
    private Dao<UserAttributes, Integer> userAttributesDao = null;
    private Dao<NotificationTable, Integer> notificationTableDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // All tables are created in one try block. An exception from any createTable call stops at
        // that table and leaves every later one uncreated. Neither exception type is rethrown, so
        // onCreate still returns normally to its caller.
        try {
            Log.v(TAG, "Creating Tables..");
            // Builds the full current schema for all 21 entity classes that have a DAO getter
            // here, so a fresh install never runs onUpgrade. A table added to the model needs both
            // a line here and a migration step in onUpgrade.
            TableUtils.createTable(connectionSource, ContactTable.class);
            TableUtils.createTable(connectionSource, HaloTable.class);
            TableUtils.createTable(connectionSource, ResponseTable.class);
            TableUtils.createTable(connectionSource, UserTable.class);
            TableUtils.createTable(connectionSource, PendingRequest.class);
            TableUtils.createTable(connectionSource, GridInfo.class);
            TableUtils.createTable(connectionSource, ClusterInfo.class);
            TableUtils.createTable(connectionSource, StoreItems.class);
            TableUtils.createTable(connectionSource, PurchasedItem.class);
            TableUtils.createTable(connectionSource, FriendRequest.class);
            TableUtils.createTable(connectionSource, Friends.class);
            TableUtils.createTable(connectionSource, MessageTable.class);
            TableUtils.createTable(connectionSource, com.brasario.main.model.ConversationTable.class);
            TableUtils.createTable(connectionSource, MyInt.class);
            TableUtils.createTable(connectionSource, com.brasario.main.model.Attributes.class);
            TableUtils.createTable(connectionSource, HaloAttributes.class);
            TableUtils.createTable(connectionSource, PendingUploads.class);
            TableUtils.createTable(connectionSource, UserImages.class);
            TableUtils.createTable(connectionSource, AttributesCategories.class);
            TableUtils.createTable(connectionSource, UserAttributes.class);
            TableUtils.createTable(connectionSource, NotificationTable.class);


        } catch (SQLException e) {
            // android.database.SQLException is unchecked and comes from the SQLite layer. The
            // second catch handles the checked java.sql.SQLException that TableUtils.createTable
            // declares.
            Log.e(TAG, "Can't create database" + "\n" + e.getMessage());

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.v(TAG, "Old Version: " + oldVersion + ", New Version: " + newVersion);
            // The cases have no break, so control enters at the stored version and runs every
            // later case in order until the empty case 23. For example, oldVersion 20 adds
            // ConversationTable.deleted, then the version 21 translation columns, then the version
            // 22 columns, and stops. An oldVersion with no matching case goes to default and
            // changes nothing.
            switch (oldVersion) {
                case 1:
                    // Seeding updatedAt from createdAt gives rows carried over from version 1 a
                    // value instead of NULL.
                    db.execSQL("ALTER TABLE HaloTable add column 'updatedAt' VARCHAR");
                    db.execSQL("UPDATE HaloTable SET updatedAt = createdAt");
                case 2:
                    // A createTable failure in a step like this one is caught inside the case, so
                    // the fall-through continues to the next version. In contrast, an android
                    // SQLException from execSQL jumps to the outer catch and skips every remaining
                    // step. This applies in steps 1 to 12 (except step 6) and to the DROP in step
                    // 15, because none of them catch that type locally.
                    try {
                        TableUtils.createTable(connectionSource, UserTable.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 3:
                    // These columns must exist before updateResponseTableForResponseKey runs,
                    // because that method writes responseKey on every response.
                    db.execSQL("ALTER TABLE ContactTable add column 'blocked' INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE UserTable add column 'deviceId' INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE ResponseTable add column 'responseKey' INTEGER DEFAULT 0");
                    updateResponseTableForResponseKey(db, context);
                case 4:
                    try {
                        TableUtils.createTable(connectionSource, PendingRequest.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                    // Each ALTER comes before its matching update call, because the update writes
                    // the sent column that the ALTER has just added. Rows the update does not
                    // match keep the default 0.
                    db.execSQL("ALTER TABLE HaloTable add column 'sent' INTEGER DEFAULT 0");
                    updateHaloTableForSent(context);
                    db.execSQL("ALTER TABLE ResponseTable add column 'sent' INTEGER DEFAULT 0");
                    updateResponseTableForSent(context);
                case 5:
                    try {
                        TableUtils.createTable(connectionSource, ClusterInfo.class);
                        TableUtils.createTable(connectionSource, GridInfo.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 6:
                    try {
                        // Rebuilds HaloTable by copying its rows into copiedHalo, dropping the
                        // table and recreating it from the current HaloTable class. Only the ten
                        // listed columns are copied back; any other column takes its default. If
                        // the current class already defines a column that a later step adds with
                        // ALTER, that ALTER fails, and from step 13 on the failure is only logged.
                        String sql = "CREATE TABLE copiedHalo AS SELECT * FROM HaloTable";
                        db.execSQL(sql);
                        db.execSQL("DROP TABLE HaloTable");

                        TableUtils.createTable(connectionSource, HaloTable.class);
                        // Naming the columns on both sides keeps the copy correct even when the
                        // recreated table orders or adds columns differently from the old one.
                        sql = "INSERT INTO HaloTable(haloId,haloType,content,fromAddress,read,HaloDirection,sent,createdAt,updatedAt,userId) SELECT haloId,haloType,content,fromAddress,read,HaloDirection,sent,createdAt,updatedAt,userId FROM copiedHalo";
                        db.execSQL(sql);

                        db.execSQL("DROP TABLE copiedHalo");

                        // The same copy, drop, recreate and copy-back sequence for ResponseTable.
                        // Its column list includes responseKey and sent, so the values filled in
                        // by steps 3 and 4 survive the rebuild.
                        sql = "CREATE TABLE copiedResponse AS SELECT * FROM ResponseTable";
                        db.execSQL(sql);
                        db.execSQL("DROP TABLE ResponseTable");

                        TableUtils.createTable(connectionSource, ResponseTable.class);
                        sql = "INSERT INTO ResponseTable(responseId,haloId,toUserId,fromUserId,responseKey,responseType,content,read,sent,ResponseDirection,createdAt,userId) SELECT responseId,haloId,toUserId,fromUserId,responseKey,responseType,content,read,sent,ResponseDirection,createdAt,userId FROM copiedResponse";
                        db.execSQL(sql);


                        db.execSQL("DROP TABLE copiedResponse");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                case 7:
                    try {
                        TableUtils.createTable(connectionSource, StoreItems.class);
                        TableUtils.createTable(connectionSource, PurchasedItem.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 8:
                    try {
                        TableUtils.createTable(connectionSource, FriendRequest.class);
                        TableUtils.createTable(connectionSource, Friends.class);
                        TableUtils.createTable(connectionSource, MessageTable.class);
                        TableUtils.createTable(connectionSource, com.brasario.main.model.ConversationTable.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 9:
                    try {
                        // Dropping and recreating ClusterInfo discards all of its rows. Steps 11
                        // and 12 do the same again, and step 11 also does it for GridInfo, so none
                        // of their stored contents survive an upgrade through these versions.
                        db.execSQL("DROP TABLE ClusterInfo");
                        TableUtils.createTable(connectionSource, ClusterInfo.class);
                        TableUtils.createTable(connectionSource, MyInt.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 10:
                    try {
                        TableUtils.createTable(connectionSource, com.brasario.main.model.Attributes.class);
                        TableUtils.createTable(connectionSource, HaloAttributes.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 11:
                    try {
                        db.execSQL("DROP TABLE GridInfo");
                        TableUtils.createTable(connectionSource, GridInfo.class);
                        db.execSQL("DROP TABLE ClusterInfo");
                        TableUtils.createTable(connectionSource, ClusterInfo.class);

                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 12:
                    try {
                        db.execSQL("DROP TABLE ClusterInfo");
                        TableUtils.createTable(connectionSource, ClusterInfo.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 13:
                    try {
                        // From here on, each group of execSQL calls has its own catch for android
                        // SQLException. A failing ALTER, such as one adding a column the table
                        // already has, is logged and the upgrade moves on to the next group.
                        // Within one group, the first failure skips the rest: if showimage fails,
                        // gender is not added.
                        db.execSQL("ALTER TABLE ContactTable add column 'showimage' BOOLEAN DEFAULT 1");
                        db.execSQL("ALTER TABLE ContactTable add column 'gender' CHARACTER DEFAULT 'n'");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }
                case 14:
                    try {
                        TableUtils.createTable(connectionSource, PendingUploads.class);
                        TableUtils.createTable(connectionSource, UserImages.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 15:
                    try {
                        // Attributes is dropped and recreated from the current class, losing its
                        // rows, and AttributesCategories is created. The getAttributes call then
                        // passes the allattributes string resource, false and the context to the
                        // BrasaRio instance. That call is skipped when no context was stored.
                        db.execSQL("DROP TABLE Attributes");
                        TableUtils.createTable(connectionSource, Attributes.class);
                        TableUtils.createTable(connectionSource, AttributesCategories.class);
                        if (context != null)
                            BrasaRio.getInstance().getAttributes(context.getString(R.string.allattributes), false, context);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 16:
                    try {
                        // The Attributes and AttributesCategories ALTERs sit in separate groups,
                        // so a failure on Attributes does not prevent AttributesCategories from
                        // gaining its translation column.
                        db.execSQL("ALTER TABLE Attributes add column 'score' INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE Attributes add column 'translation' VARCHAR");
                        db.execSQL("ALTER TABLE Attributes add column 'active' BOOLEAN DEFAULT 1");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }
                    try {
                        db.execSQL("ALTER TABLE AttributesCategories add column 'translation' VARCHAR");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }
                case 17:
                    try {
                        db.execSQL("ALTER TABLE HaloTable add column 'voteCount' INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE HaloTable add column 'voteUp' BOOLEAN DEFAULT 0");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }
                case 18:
                    try {
                        db.execSQL("ALTER TABLE AttributesCategories add column 'score' INTEGER DEFAULT 0");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }
                case 19:
                    try {
                        db.execSQL("ALTER TABLE ContactTable add column 'friendscount' INTEGER DEFAULT 0");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }
                    try {
                        // Creates the two new tables, then drops and recreates ConversationTable
                        // and MessageTable, discarding stored conversations and messages. Because
                        // all four steps share one try, a createTable failure on the new tables
                        // also skips both rebuilds.
                        TableUtils.createTable(connectionSource, UserAttributes.class);
                        TableUtils.createTable(connectionSource, NotificationTable.class);
                        db.execSQL("DROP TABLE ConversationTable");
                        TableUtils.createTable(connectionSource, ConversationTable.class);
                        db.execSQL("DROP TABLE MessageTable");
                        TableUtils.createTable(connectionSource, MessageTable.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                case 20:
                    try {
                        // ConversationTable was rebuilt from the current class in step 19. If that
                        // class already has deleted, this ALTER fails and is only logged.
                        db.execSQL("ALTER TABLE ConversationTable add column 'deleted' BOOLEAN DEFAULT 0");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }
                case 21:
                    try {
                        // The HaloTable, MessageTable and ConversationTable changes are three
                        // separate groups, so a duplicate or failing column on one table does not
                        // block the others.
                        db.execSQL("ALTER TABLE HaloTable add column 'translation' VARCHAR");
                        db.execSQL("ALTER TABLE HaloTable add column 'language' VARCHAR");
                        db.execSQL("ALTER TABLE HaloTable add column 'useTranslation' BOOLEAN DEFAULT 0");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }

                    try {
                        db.execSQL("ALTER TABLE MessageTable add column 'translation' VARCHAR");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }

                    try {
                        db.execSQL("ALTER TABLE ConversationTable add column 'senderLanguage' VARCHAR");
                        db.execSQL("ALTER TABLE ConversationTable add column 'useTranslation' BOOLEAN DEFAULT 0");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }

                case 22:
                    try {
                        // Three separate groups again, one per table, so each new column is
                        // attempted even if an earlier one fails.
                        db.execSQL("ALTER TABLE HaloTable add column 'haloImage' VARCHAR");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }

                    try {
                        db.execSQL("ALTER TABLE PendingUploads add column 'inProgress' BOOLEAN DEFAULT 0");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }

                    try {
                        db.execSQL("ALTER TABLE ContactTable add column 'masterBlocked' BOOLEAN DEFAULT 0");
                    } catch (SQLException sexp) {
                        Log.e(TAG, sexp.getMessage());
                    }

                // When DATABASE_VERSION is raised, the new version's steps go into case 23 so
                // every older database falls through to them. A new empty case for the new number
                // then takes this place ahead of default.
                case 23:
                default:
                    break;

            }
        } catch (SQLException sexp) {
            // Only android SQLException reaches this catch. Any other runtime exception from a
            // step without its own catch propagates to the caller of onUpgrade.
            Log.e(TAG, sexp.getMessage());
        }
    }

    /**
     * Fills the responseKey column added in step 3. For each halo it finds the response with the
     * earliest createdAt and writes that response's fromUserId as responseKey on every response of
     * the halo. With GROUP BY and MIN, SQLite takes the bare column fromUserId from the row that
     * holds the minimum. For example, if halo 5 has responses from user 7 at time 100 and user 9
     * at time 200, both rows get responseKey 7. The method works on the raw SQLiteDatabase passed
     * in by onUpgrade rather than through a DAO.
     */
    public void updateResponseTableForResponseKey(SQLiteDatabase db, Context context) {
        try {
            String query = "SELECT rt.fromUserId,rt.haloId,MIN(rt.createdAt) FROM ResponseTable rt GROUP BY rt.haloId";

            // The finally block closes the cursor even if an UPDATE throws. The outer catch prints
            // any exception, so the upgrade carries on with the remaining steps.
            Cursor cursor = db.rawQuery(query, null);
            try {
            if (cursor.moveToFirst()) {
                do {

                    int responsekey = cursor.getInt(0);
                    int haloid = cursor.getInt(1);

                    // Issues one UPDATE per halo group, built from the two integers read from the
                    // cursor. A halo with no responses produces no group, and responses not
                    // reached keep the column default of 0.
                    String query1 = "UPDATE ResponseTable SET responseKey = " + responsekey + " WHERE haloId = " + haloid + ";";
                    db.execSQL(query1);


                } while (cursor.moveToNext());
            }
            } finally {
                if (!cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets sent to true on every HaloTable row whose HaloDirection is false, in a single UPDATE.
     * It runs in step 4 right after the sent column is added with default 0. The HaloTable DAO is
     * obtained through DatabaseManager.getInstance(context).getHelper() rather than from this
     * instance's own getter. Exceptions are logged and swallowed, so on failure sent keeps its
     * default and the upgrade proceeds.
     */
    public void updateHaloTableForSent(Context context) {
        try {
            UpdateBuilder<HaloTable, Integer> updateBuilder = DatabaseManager.getInstance(context).getHelper().getHaloDao().updateBuilder();
            Where<HaloTable, Integer> where = updateBuilder.where();

            // mark every incoming halo as sent
            where.eq("HaloDirection", false);
            updateBuilder.updateColumnValue("sent", true);
            updateBuilder.setWhere(where);
            // Preparing the statement once and passing it to update runs a single UPDATE with this
            // WHERE clause, instead of loading and saving each row.
            PreparedUpdate<HaloTable> prepareUpdate = updateBuilder.prepare();
            DatabaseManager.getInstance(context).getHelper().getHaloDao().update(prepareUpdate);
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
    }

    /**
     * Mirrors updateHaloTableForSent for ResponseTable. It sets sent to true where
     * ResponseDirection is false, runs in step 4 after the ResponseTable sent column is added, and
     * logs any exception without rethrowing it.
     */
    public void updateResponseTableForSent(Context context) {
        try {
            UpdateBuilder<ResponseTable, Integer> updateBuilder = DatabaseManager.getInstance(context).getHelper().getResponseDao().updateBuilder();
            Where<ResponseTable, Integer> where = updateBuilder.where();

            // mark every incoming response as sent
            where.eq("ResponseDirection", false);
            updateBuilder.updateColumnValue("sent", true);
            updateBuilder.setWhere(where);
            PreparedUpdate<ResponseTable> prepareUpdate = updateBuilder.prepare();
            DatabaseManager.getInstance(context).getHelper().getResponseDao().update(prepareUpdate);

        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for our ContactTable class. It will create it or just give the cached
     * value.
     */
    public Dao<ContactTable, Integer> getContactDao() {
        // getDao is called only while the cached field is null. If it throws, the stack trace is
        // printed, the field stays null and null is returned, and the next call tries again. All
        // the getters below follow this same pattern.
        if (null == contactDao) {
            try {
                contactDao = getDao(ContactTable.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return contactDao;
    }

    public Dao<HaloTable, Integer> getHaloDao() {
        if (null == haloDao) {
            try {
                haloDao = getDao(HaloTable.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return haloDao;
    }

    public Dao<ResponseTable, Integer> getResponseDao() {
        if (null == responseDao) {
            try {
                responseDao = getDao(ResponseTable.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return responseDao;
    }

    public Dao<UserTable, Integer> getUserDao() {
        if (null == userDao) {
            try {
                userDao = getDao(UserTable.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return userDao;
    }

    public Dao<PendingRequest, Integer> getPendingRequestDao() {
        if (null == pendingRequestDao) {
            try {
                pendingRequestDao = getDao(PendingRequest.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return pendingRequestDao;
    }

    /**
     * The key type is String here, so lookups by id on this DAO take a String rather than an
     * Integer.
     */
    public Dao<GridInfo, String> getGridInfoDao() {
        if (null == gridInfoDao) {
            try {
                gridInfoDao = getDao(GridInfo.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return gridInfoDao;
    }

    public Dao<ClusterInfo, Integer> getClusterInfoDao() {
        if (null == clusterInfoDao) {
            try {
                clusterInfoDao = getDao(ClusterInfo.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return clusterInfoDao;
    }

    public Dao<StoreItems, Integer> getStoreItemsDao() {
        if (null == storeItemsDao) {
            try {
                storeItemsDao = getDao(StoreItems.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return storeItemsDao;
    }

    /**
     * Like GridInfo and Attributes, PurchasedItem is keyed by a String id.
     */
    public Dao<PurchasedItem, String> getPurchasedItemDao() {
        if (null == purchasedItemDao) {
            try {
                purchasedItemDao = getDao(PurchasedItem.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return purchasedItemDao;
    }

    public Dao<FriendRequest, Integer> getFriendRequestDao() {
        if (null == friendRequestDao) {
            try {
                friendRequestDao = getDao(FriendRequest.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return friendRequestDao;
    }

    public Dao<Friends, Integer> getFriendsDao() {
        if (null == friendsDao) {
            try {
                friendsDao = getDao(Friends.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return friendsDao;
    }

    /**
     * The getter name differs from the field messageDao, but the caching works the same way.
     */
    public Dao<MessageTable, Integer> getMessagesDao() {
        if (null == messageDao) {
            try {
                messageDao = getDao(MessageTable.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return messageDao;
    }

    public Dao<ConversationTable, Integer> getConversationDao() {
        if (null == conversationDao) {
            try {
                conversationDao = getDao(ConversationTable.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return conversationDao;
    }

    public Dao<MyInt, Integer> getMyIntDao() {
        if (null == myIntDao) {
            try {
                myIntDao = getDao(com.brasario.main.model.MyInt.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return myIntDao;
    }

    /**
     * Attributes uses a String key. Because step 15 dropped and recreated this table, its rows
     * depend on whatever the app writes after that step.
     */
    public Dao<Attributes, String> getAttributesDao() {
        if (null == attributesDao) {
            try {
                attributesDao = getDao(com.brasario.main.model.Attributes.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return attributesDao;
    }


    public Dao<HaloAttributes, Integer> getHaloAttributesDao() {
        if (null == haloattributesDao) {
            try {
                haloattributesDao = getDao(HaloAttributes.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return haloattributesDao;
    }

    public Dao<UserImages, Integer> getUserImagesDao() {
        if (null == userImagesDao) {
            try {
                userImagesDao = getDao(UserImages.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return userImagesDao;
    }

    public Dao<PendingUploads, Integer> getPendingUploadsDao() {
        if (null == pendingUploadsDao) {
            try {
                pendingUploadsDao = getDao(PendingUploads.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return pendingUploadsDao;
    }

    public Dao<AttributesCategories, Integer> getAttributesCategoriesDao() {
        if (null == attributesCategoriesDao) {
            try {
                attributesCategoriesDao = getDao(com.brasario.main.model.AttributesCategories.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return attributesCategoriesDao;
    }

    public Dao<UserAttributes, Integer> getUserAttributesDao() {
        if (null == userAttributesDao) {
            try {
                userAttributesDao = getDao(com.brasario.main.model.UserAttributes.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return userAttributesDao;
    }


    /**
     * The notification DAO is cached in notificationTableDao, in the same way as the other
     * getters.
     */
    public Dao<NotificationTable, Integer> getNotificationTableDao() {
        if (null == notificationTableDao) {
            try {
                notificationTableDao = getDao(NotificationTable.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return notificationTableDao;
    }


}
