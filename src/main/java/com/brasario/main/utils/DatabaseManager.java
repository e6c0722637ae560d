/*
 * Provides the app's local SQLite storage through ORMLite, as a lazily created singleton whose one
 * DatabaseHelper hands out one DAO per table. Incoming halos, responses, messages, friend requests
 * and friends are upserted: the stored row is looked up by its server id, then created or updated,
 * and the sender's contact row is written first through createOrUpdateContact so the new row can
 * point at it. Reads copy table rows into entity objects such as Halo, Response, Contact and
 * Conversation, and several counts leave out contacts flagged as blocked. Many writes then post
 * EventBus events or refresh notifications so screens can reload. Most failures are caught and
 * printed, and the method returns null, 0, -1, false or an empty list instead of throwing.
 */
package com.brasario.main.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.brasario.main.BrasaRio;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.Conversation;
import com.brasario.main.entity.FriendRequestStatus;
import com.brasario.main.entity.FriendsStatus;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.entity.Halo;
import com.brasario.main.entity.Response;
import com.brasario.main.event.ConversationUpdatedIds;
import com.brasario.main.event.FriendRequestCancelled;
import com.brasario.main.event.FriendRequestConfirmed;
import com.brasario.main.event.FriendRequestDenied;
import com.brasario.main.event.FriendRequestReceived;
import com.brasario.main.event.FriendRequestSent;
import com.brasario.main.event.NewConversation;
import com.brasario.main.event.NewNotification;
import com.brasario.main.event.NotificationCounter;
import com.brasario.main.event.NotificationsUpdated;
import com.brasario.main.event.Unfriend;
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
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * All queries go through the DAOs of the single helper held below, so every caller that uses
 * getInstance shares one database connection source. Most methods catch SQLException themselves,
 * which is why callers check for null or zero results rather than handling exceptions.
 */
public class DatabaseManager {

    /**
     * Shared by the whole process and built on first use by init or getInstance. Neither method is
     * synchronized, so the first call should happen before several threads can reach it.
     */
    static private DatabaseManager instance;
    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Creates the manager only when none exists. A later call with another Context keeps the
     * helper built from the first one.
     */
    static public void init(Context ctx) {
        if (null == instance) {
            instance = new DatabaseManager(ctx);
        }
    }

    /**
     * Builds the manager on first call and afterwards ignores ctx, returning the same object each
     * time until clearInstance drops it.
     */
    static public DatabaseManager getInstance(Context ctx) {
        if (null == instance) {
            instance = new DatabaseManager(ctx);
        }
        return instance;
    }

    /**
     * Only drops the static reference. Code that already holds the old manager keeps using its
     * helper, and the next getInstance call builds a fresh helper.
     */
    static public void clearInstance() {
        instance = null;
    }

    /**
     * Every DAO and the connection source used by the methods below come from this helper.
     */
    private DatabaseHelper helper;

    private DatabaseManager(Context ctx) {
        helper = new DatabaseHelper(ctx);
    }

    public DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Iterates over every halo row with no filter or order. The caller must close the iterator to
     * release the underlying cursor, and gets null when preparing the query fails.
     */
    public CloseableIterator<HaloTable> getHaloIterator() {

        QueryBuilder<HaloTable, Integer> qb = this.getHelper().getHaloDao().queryBuilder();
        CloseableIterator<HaloTable> iterator = null;
        try {
            iterator = this.getHelper().getHaloDao().iterator(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return iterator;
    }


    /**
     * The contact table is looked up by its id, which the code here treats as the userId. Returns
     * null when no row exists or the query fails.
     */
    public ContactTable getContactFromId(int userId) {
        ContactTable contactTable = null;
        try {
            contactTable = this.getHelper().getContactDao().queryForId(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contactTable;
    }

    /**
     * Unlike getContactFromId, this never returns null: when no row matches or the query fails,
     * the caller gets a new Contact with its default field values, so a missing contact cannot be
     * told apart by a null check.
     */
    public Contact getContactWithId(int userId) {
        Contact contact = new Contact();
        try {
            ContactTable contactTable = this.getHelper().getContactDao().queryForId(userId);
            if (contactTable!=null){
                contact.setUserId(contactTable.userId);
                contact.setName(contactTable.name);
                contact.setImageHash(contactTable.imageHash);
                contact.setShowImage(contactTable.showimage);
                contact.setGender(contactTable.gender);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Contacts that are null or carry userId 0 are skipped. Blocked and masterBlocked are passed
     * as false, which createOrUpdateContact never uses to clear a flag, so an existing block
     * survives the update.
     */
    public void addUpdateContact(Contact contact) {
        if (contact != null && contact.getUserId() != 0) {
            createOrUpdateContact(contact.getUserId(), contact.getName(), contact.getImageHash(), false, false, contact.getShowImage(), contact.getGender(), contact.getTotalFriends());
        }
    }

    /**
     * callBatchTasks lets ORMLite run all the upserts as one batch instead of committing each one
     * on its own. A failing contact does not stop the loop, because createOrUpdateContact catches
     * its own SQLException and returns null.
     */
    public void addUpdateContacts(final List<Contact> contacts) {
        try {
            this.getHelper().getContactDao().callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Contact contact : contacts) {
                        addUpdateContact(contact);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks the halo up by its server haloId, not by the local cId, and copies the first match
     * together with its sender's contact data. Any exception, including a row whose contact link
     * is null, makes the method return null.
     */
    public Halo getHalo(int haloId) {
        Log.v(TAG, "getHalo haloId" + haloId);
        Halo halo = null;
        try {
            // The Halo is created before the query, so the null assignments below are what signal
            // a missing row to the caller.
            halo = new Halo();
            List<HaloTable> haloList = null;
            haloList = this.getHelper().getHaloDao().queryForEq("haloId", haloId);
            // No row with that haloId: the prepared object is thrown away and null is returned.
            if (haloList != null && haloList.size() != 0) {
                HaloTable hT = haloList.get(0);
                halo.setHaloId(hT.haloId);
                halo.setContent(hT.content);
                halo.setCreatedAt(hT.createdAt);
                halo.setFromAddress(hT.fromAddress);
                halo.setUpdatedAt(hT.updatedAt);
                halo.setHaloType(hT.haloType);
                halo.setRead(hT.read);
                halo.setSent(hT.sent);
                halo.setCId(hT.cId);
                halo.setVoteCount(hT.voteCount);
                halo.setVoteUp(hT.voteUp);
                halo.setLanguage(hT.language);
                halo.setTranslation(hT.translation);
                halo.setUseTranslation(hT.useTranslation);
                halo.setHaloImage(hT.haloImage);
                // HaloDirection is a public field on both classes and is copied directly rather
                // than through a setter.
                halo.HaloDirection = hT.HaloDirection;
                halo.getContact().setUserId(hT.contactTable.userId);
                halo.getContact().setName(hT.contactTable.name);
                halo.getContact().setImageHash(hT.contactTable.imageHash);
                halo.getContact().setGender(hT.contactTable.gender);
                halo.getContact().setShowImage(hT.contactTable.showimage);
                Log.v(TAG, "getHalo returned halo" + halo);
            } else {
                halo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            halo = null;
        }
        return halo;
    }

    /**
     * Returns the first halo whose userId column equals the given id. No order is set, so when one
     * user has several halos, which one comes back is up to SQLite.
     */
    public HaloTable getHaloFromUserId(int userid) {
        HaloTable haloTable = null;
        try {
            List<HaloTable> haloList =  this.getHelper().getHaloDao().queryForEq("userId", userid);
            if (haloList!=null && haloList.size()>0){
                haloTable = haloList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return haloTable;
    }

    /**
     * Builds a light copy of every halo: only id, content, timestamps of creation, sender address,
     * type, read flag and direction are copied, so contact, vote, translation and image fields
     * stay at their defaults. Returns an empty list on failure.
     */
    public List<Halo> getAllHalos() {
        List<Halo> halos = new ArrayList<Halo>();
        try {
            List<HaloTable> halosTable = this.getHelper().getHaloDao().queryForAll();
            for (HaloTable hT : halosTable) {
                Halo halo = new Halo();
                halo.setHaloId(hT.haloId);
                halo.setContent(hT.content);
                halo.setCreatedAt(hT.createdAt);
                halo.setFromAddress(hT.fromAddress);
                halo.setHaloType(hT.haloType);
                halo.setRead(hT.read);
                halo.HaloDirection = hT.HaloDirection;
                halos.add(halo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return halos;
    }

    /**
     * Counts every halo row, including those from blocked contacts. Returns 0 on failure.
     */
    public long getHalosCount() {
        long halosCount = 0;
        try {
            halosCount = this.getHelper().getHaloDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return halosCount;
    }

    /**
     * Counts halos with the given direction whose sender is not blocked. The blocked filter loads
     * all unblocked ContactTable rows into a list and passes it to in(), which ORMLite turns into
     * their ids. masterBlocked is not checked here.
     */
    public long getHaloCountToDisplay(boolean direction) {
        long halosCount = 0;
        try {
            halosCount = this.getHelper().getHaloDao().countOf(this.getHelper().getHaloDao().queryBuilder().setCountOf(true).where().eq("HaloDirection", direction).and().in("userId", this.getHelper().getContactDao().queryForEq("blocked", false)).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return halosCount;
    }

    /**
     * Rows are kept with friend set to false after an unfriend, so only rows whose friend flag is
     * true are counted.
     */
    public long getFriendsCount() {
        long friendsCount = 0;
        try {
            friendsCount = this.getHelper().getFriendsDao().countOf(this.getHelper().getFriendsDao().queryBuilder().setCountOf(true).where().eq("friend", true).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return friendsCount;
    }

    /**
     * Counts messages whose conversationid column matches, which is the server conversation id
     * written by updateConversationTableForId, not the local cId.
     */
    public long getMessageCount(int conversationid) {
        long friendsCount = 0;
        try {
            friendsCount = this.getHelper().getMessagesDao().countOf(this.getHelper().getMessagesDao().queryBuilder().setCountOf(true).where().eq("conversationid", conversationid).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return friendsCount;
    }

    /**
     * Counts conversations whose contact is not blocked, loading the unblocked contacts in full
     * the same way as getHaloCountToDisplay.
     */
    public long getConversationsCount() {
        long conversationCount = 0;
        try {
            conversationCount = this.getHelper().getConversationDao().countOf(this.getHelper().getConversationDao().queryBuilder().setCountOf(true).where().in("userId", this.getHelper().getContactDao().queryForEq("blocked", false)).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return conversationCount;
    }

    /**
     * Soft delete: rows whose conversationid is in the list get deleted set to true and stay in
     * the table. addMessage clears the flag again when a new message arrives in such a
     * conversation. Returns the number of rows changed, or 0 on failure.
     */
    public int deleteConversation(ArrayList<Integer> ids) {
        int updatedRows = 0;
        PreparedUpdate<ConversationTable> conversationTablePreparedUpdate;
        try {
            UpdateBuilder<ConversationTable, Integer> ub = this.getHelper().getConversationDao().updateBuilder();
            Where<ConversationTable, Integer> where = ub.where();
            where.in("conversationid", ids);
            ub.updateColumnValue("deleted", true);
            ub.setWhere(where);
            conversationTablePreparedUpdate = ub.prepare();
            updatedRows = this.getHelper().getConversationDao().update(conversationTablePreparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updatedRows;
    }


    /**
     * Upserts one halo and its attributes. The sender's contact is written first, then an existing
     * row is looked for by server haloId; if one exists its local cId and translation settings are
     * kept and the row is updated, otherwise a new row is inserted. Returns true only when a row
     * was inserted, and false both for an update and for a failure.
     */
    public boolean addHalo(Halo halo, Context ctx) {
        Halo pHalo = null;
        boolean create = true;
        try {
            ContactTable contactTable = this.createOrUpdateContact(halo.getContact().getUserId(), halo.getContact().getName(), halo.getContact().getImageHash(), false, false, halo.getContact().getShowImage(), halo.getContact().getGender(), halo.getContact().getTotalFriends());
            // createOrUpdateContact returns null on failure. An unsaved ContactTable is then built
            // so the halo row still records the sender's userId as its foreign key.
            if (contactTable == null) {
                contactTable = new ContactTable();
                contactTable.userId = halo.getContact().getUserId();
                contactTable.name = halo.getContact().getName();
                contactTable.imageHash = halo.getContact().getImageHash();
                contactTable.friendscount = halo.getContact().getTotalFriends();
            }

            // A haloId of 0 or less has no stored match to look up, so such a halo is always
            // inserted; updateHaloForSent later writes the server id into that row by its cId.
            if (halo.getHaloId() > 0) {
                pHalo = this.getHalo(halo.getHaloId());
            }

            HaloTable haloTable = new HaloTable();
            if (pHalo != null) {
                // Carrying over the stored cId makes the update below target the existing row and
                // lets the attributes further down be linked to the same cId.
                halo.setCId(pHalo.getCId());

                // The stored language, translation and useTranslation win over the incoming
                // values, so a refresh of the halo does not wipe a translation already saved by
                // setHaloTranslation.
                halo.setLanguage(pHalo.getLanguage());
                halo.setTranslation(pHalo.getTranslation());
                halo.setUseTranslation(pHalo.isUseTranslation());

                haloTable.cId = halo.getCId();
                create = false;
            }
            haloTable.haloId = halo.getHaloId();
            haloTable.content = halo.getContent();
            haloTable.createdAt = halo.getCreatedAt();
            haloTable.updatedAt = halo.getUpdatedAt();
            haloTable.fromAddress = halo.getFromAddress();
            haloTable.haloType = halo.getHaloType();
            haloTable.read = halo.isRead();
            haloTable.sent = halo.isSent();
            haloTable.HaloDirection = halo.HaloDirection;
            haloTable.contactTable = contactTable;
            haloTable.voteCount = halo.getVoteCount();
            haloTable.voteUp = halo.isVoteUp();
            haloTable.language = halo.getLanguage();
            haloTable.translation = halo.getTranslation();
            haloTable.useTranslation = halo.isUseTranslation();
            haloTable.haloImage = halo.getHaloImage();

            // For a new halo, createIfNotExists returns the stored row with its generated cId,
            // which is written back to the Halo so the attribute rows below and the caller can
            // refer to it.
            if (create) {
                HaloTable result = this.getHelper().getHaloDao().createIfNotExists(haloTable);
                halo.setCId(result.cId);
            } else {
                this.getHelper().getHaloDao().update(haloTable);
            }

            // Each halo attribute gets a new row through addHaloAttribute, which inserts without
            // checking for an existing one. User attributes below go through addUserAttribute,
            // which skips a pair of attribute and user already stored.
            ArrayList<Attributes> attributeList = halo.getAttributeList();
            for (int i = 0; i < attributeList.size(); i++) {
                HaloAttributes hAttributes = new HaloAttributes();
                hAttributes.attribute = attributeList.get(i);
                hAttributes.cId = halo.getCId();
                // getInstance returns this same singleton while it is set, so this is the same as
                // calling addHaloAttribute directly.
                DatabaseManager.getInstance(ctx).addHaloAttribute(hAttributes);
            }
            attributeList = halo.getUserAttributeList();
            for (int i = 0; i < attributeList.size(); i++) {
                UserAttributes hAttributes = new UserAttributes();
                hAttributes.attribute = attributeList.get(i);
                hAttributes.contactTable = contactTable;
                DatabaseManager.getInstance(ctx).addUserAttribute(hAttributes);
            }
            return create;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs addHalo for each halo inside one ORMLite batch. Failures of single halos are caught
     * inside addHalo and the loop carries on.
     */
    public void addHalos(final List<Halo> halos, final Context ctx) {
        try {
            this.getHelper().getHaloDao().callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Halo halo : halos) {
                        addHalo(halo, ctx);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addResponse(ResponseTable response) {

    }

    /**
     * Moves a halo's updatedAt forward to the response's createdAt, and only when the stored value
     * is older. For example, a halo updated at 10:00 becomes 10:05 for a response made at 10:05,
     * while a response made at 09:55 leaves it unchanged.
     */
    public void updateHaloUpdatedAt(Response response) {
        try {

            UpdateBuilder<HaloTable, Integer> haloTableIntegerUpdateBuilder = this.getHelper().getHaloDao().updateBuilder();

            Where<HaloTable, Integer> where = haloTableIntegerUpdateBuilder.where();
            where.eq("haloId", response.getHaloId());
            where.and();
            where.lt("updatedAt", response.getCreatedAt());
            haloTableIntegerUpdateBuilder.updateColumnValue("updatedAt", response.getCreatedAt());
            haloTableIntegerUpdateBuilder.setWhere(where);
            PreparedUpdate<HaloTable> preparedUpdate = haloTableIntegerUpdateBuilder.prepare();
            this.getHelper().getHaloDao().update(preparedUpdate);
            Log.v(TAG, "Updated Halo " + response.getHaloId() + " updatedAt");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * After a locally created halo is sent, the row is found by its local cId and given the server
     * haloId, the server timestamp and sent set to true. Later lookups by haloId, such as getHalo,
     * then find it.
     */
    public void updateHaloForSent(int cId, int aHaloId, Date updatedAt) {
        try {

            UpdateBuilder<HaloTable, Integer> haloTableIntegerUpdateBuilder = this.getHelper().getHaloDao().updateBuilder();

            Where<HaloTable, Integer> where = haloTableIntegerUpdateBuilder.where();
            where.eq("cId", cId);
            haloTableIntegerUpdateBuilder.updateColumnValue("updatedAt", updatedAt);
            haloTableIntegerUpdateBuilder.updateColumnValue("haloId", aHaloId);
            haloTableIntegerUpdateBuilder.updateColumnValue("sent", true);
            haloTableIntegerUpdateBuilder.setWhere(where);
            PreparedUpdate<HaloTable> preparedUpdate = haloTableIntegerUpdateBuilder.prepare();
            this.getHelper().getHaloDao().update(preparedUpdate);
            Log.v(TAG, "Updated Halo viewId: " + cId + " aHaloId: " + aHaloId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches only while the halo is still unread, so the first call returns 1 and any repeat
     * returns 0. Callers can use the count to tell whether anything actually changed. Returns 0 on
     * failure too.
     */
    public int MarkHaloAsRead(int haloId) {
        int updatedRows = 0;
        PreparedUpdate<HaloTable> haloTablePreparedUpdate;
        try {
            UpdateBuilder<HaloTable, Integer> ub = this.getHelper().getHaloDao().updateBuilder();
            Where<HaloTable, Integer> where = ub.where();
            where.eq("haloId", haloId);
            where.and();
            where.eq("read", false);
            ub.updateColumnValue("read", true);
            ub.setWhere(where);
            haloTablePreparedUpdate = ub.prepare();
            updatedRows = this.getHelper().getHaloDao().update(haloTablePreparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updatedRows;
    }

    /**
     * Removes the halo rows and then every response with the same haloId. The two deletes are
     * separate statements, and an exception from the first skips the second.
     */
    public void deleteHaloAndResponses(int haloId) {
        try {
            Log.v(TAG, "Deleting Halo from SQLite: " + haloId);

            //Delete Halo
            DeleteBuilder<HaloTable, Integer> haloDeleteBuilder = this.getHelper().getHaloDao().deleteBuilder();
            haloDeleteBuilder.where().eq("haloId", haloId);
            this.getHelper().getHaloDao().delete(haloDeleteBuilder.prepare());


            DeleteBuilder<ResponseTable, Integer> responsesDeleteBuilder = this.getHelper().getResponseDao().deleteBuilder();
            responsesDeleteBuilder.where().eq("haloId", haloId);
            this.getHelper().getResponseDao().delete(responsesDeleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every stored response with content, ids, time and read flag only; sent state and
     * contact are not filled in. Returns an empty list on failure.
     */
    public List<Response> getAllResponses() {
        List<Response> responses = new ArrayList<Response>();
        try {
            List<ResponseTable> responsesTable = this.getHelper().getResponseDao().queryForAll();
            for (ResponseTable rT : responsesTable) {
                Response response = new Response();
                response.setContent(rT.content);
                response.setHaloId(rT.haloId);
                response.setToUserId(rT.toUserId);
                response.setFromUserId(rT.fromUserId);
                response.setCreatedAt(rT.createdAt);
                response.setRead(rT.read);
                responses.add(response);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return responses;
    }

    /**
     * Returns the responses of one halo in whatever order SQLite yields them, each with its
     * sender's userId, name and image hash copied from the joined contact.
     */
    public List<Response> getResponsesUnderHalo(int haloId) {
        List<Response> responses = new ArrayList<Response>();
        try {
            List<ResponseTable> responsesTable = this.getHelper().getResponseDao().queryForEq("haloId", haloId);
            for (ResponseTable rT : responsesTable) {
                Response response = new Response();
                response.setContent(rT.content);
                response.setHaloId(rT.haloId);
                response.setToUserId(rT.toUserId);
                response.setFromUserId(rT.fromUserId);
                response.setCreatedAt(rT.createdAt);
                response.setRead(rT.read);
                response.setSent(rT.sent);
                response.getContact().setUserId(rT.contactTable.userId);
                response.getContact().setName(rT.contactTable.name);
                response.getContact().setImageHash(rT.contactTable.imageHash);
                responses.add(response);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return responses;
    }

    /**
     * Looks up by server responseId, the same key addResponse uses to detect an existing row.
     * Returns null when nothing matches or the query fails.
     */
    public Response getResponseFromId(int responseId) {
        Response response = null;
        try {
            List<ResponseTable> rList = this.getHelper().getResponseDao().queryForEq("responseId", responseId);
            if (rList != null && rList.size() != 0) {
                ResponseTable rT = rList.get(0);
                response = new Response();
                response.setContent(rT.content);
                response.setHaloId(rT.haloId);
                response.setToUserId(rT.toUserId);
                response.setFromUserId(rT.fromUserId);
                response.setCreatedAt(rT.createdAt);
                response.setRead(rT.read);
                response.setSent(rT.sent);
                response.getContact().setUserId(rT.contactTable.userId);
                response.getContact().setName(rT.contactTable.name);
                response.getContact().setImageHash(rT.contactTable.imageHash);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Merges into an existing contact. Name and imageHash are kept when the new value is null,
     * empty or the text "null". Blocked and masterBlocked can only be switched on here, never off.
     * showimage is always overwritten. A gender of 'n' or ' ' keeps the stored gender. A friend
     * count of 0 or less keeps the stored count. Returns null on failure. Synchronized, so the
     * conversation and friend pages saved in the background at once do not both insert a contact.
     */
    public synchronized ContactTable createOrUpdateContact(int userId, String name, String imageHash, boolean blocked, boolean masterBlocked, boolean showImage, char gender, int totalfriends) {
        ContactTable contactTable = null;
        try {
            contactTable = this.getHelper().getContactDao().queryForId(userId);
            if (contactTable != null) {
                if (name != null && name.length() != 0 && !name.contains("null")) {
                    contactTable.name = name;
                }
                if (imageHash != null && imageHash.length() != 0 && !imageHash.equalsIgnoreCase("null")) {
                    contactTable.imageHash = imageHash;
                }
                if (blocked) {
                    contactTable.blocked = blocked;
                }
                if (masterBlocked) {
                    contactTable.masterBlocked = masterBlocked;
                }
                contactTable.showimage = showImage;
                if (gender != 'n' && gender != ' ') {
                    contactTable.gender = gender;
                }
                if (totalfriends > 0)
                    contactTable.friendscount = totalfriends;
                // The whole row is written back, so fields not touched above keep their stored
                // values.
                this.getHelper().getContactDao().update(contactTable);
                Log.v(TAG, "updated rows");
            } else {
                // No row yet: every passed value is stored as given, with none of the filtering
                // applied to updates above.
                contactTable = new ContactTable();
                contactTable.userId = userId;
                contactTable.name = name;
                contactTable.imageHash = imageHash;
                contactTable.blocked = blocked;
                contactTable.showimage = showImage;
                contactTable.gender = gender;
                contactTable.friendscount = totalfriends;
                // createIfNotExists checks the id again before inserting, so if the row appeared
                // meanwhile through code that does not take this lock, no second copy is inserted.
                this.getHelper().getContactDao().createIfNotExists(contactTable);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Callers such as addHalo check for this null and fall back to an unsaved
            // ContactTable.
            contactTable = null;
        }
        return contactTable;
    }

    /**
     * Upserts one response the same way addHalo does: the sender's contact is written first, an
     * existing row is looked for by server responseId, and if found its local cId is kept and the
     * row updated. Returns true only when a new row was inserted.
     */
    public boolean addResponse(Response response) {
        Response pResponse = null;
        boolean create = true;
        boolean responseCreated = false;
        try {
            ContactTable contactTable = this.createOrUpdateContact(response.getContact().getUserId(), response.getContact().getName(), response.getContact().getImageHash(), false, false, response.getContact().getShowImage(), response.getContact().getGender(), response.getContact().getTotalFriends());

            // A responseId of 0 or less has no stored match, so the response is always inserted;
            // updateResponseForSent later fills in the server id by cId.
            if (response.getResponseId() > 0)
                pResponse = this.getResponseFromId(response.getResponseId());

            ResponseTable responseTable = new ResponseTable();
            if (pResponse != null) {
                response.setCId(pResponse.getCId());
                responseTable.cId = response.getCId();
                create = false;
            }
            responseTable.responseId = response.getResponseId();
            responseTable.haloId = response.getHaloId();
            responseTable.toUserId = response.getToUserId();
            responseTable.fromUserId = response.getFromUserId();
            responseTable.content = response.getContent();
            responseTable.read = response.isRead();
            responseTable.sent = response.isSent();
            responseTable.responseType = response.getResponseType();
            responseTable.createdAt = response.getCreatedAt();
            responseTable.contactTable = contactTable;
            responseTable.responseKey = response.getResponseKey();
            if (create) {
                // The generated cId of the new row is copied back to the Response so the caller
                // can later mark it sent through updateResponseForSent.
                ResponseTable result = this.getHelper().getResponseDao().createIfNotExists(responseTable);
                response.setCId(result.cId);
                responseCreated = true;
            } else {
                this.getHelper().getResponseDao().update(responseTable);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return responseCreated;
    }

    /**
     * Runs addResponse for each response in one ORMLite batch; failures of single responses are
     * caught inside addResponse and do not stop the loop.
     */
    public void addResponses(final List<Response> responses) {
        try {
            this.getHelper().getResponseDao().callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Response response : responses) {
                        addResponse(response);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks read only the unread responses sent by one user under one halo, and returns how many
     * changed, so a repeat call returns 0. Returns 0 on failure as well.
     */
    public int MarkResponseAsRead(int haloId, int fromUserId) {
        int updatedRows = 0;
        PreparedUpdate<ResponseTable> responseTablePreparedUpdate;
        try {
            UpdateBuilder<ResponseTable, Integer> ub = this.getHelper().getResponseDao().updateBuilder();
            Where<ResponseTable, Integer> where = ub.where();
            where.eq("haloId", haloId);
            where.and();
            where.eq("fromUserId", fromUserId);
            where.and();
            where.eq("read", false);
            ub.updateColumnValue("read", true);
            ub.setWhere(where);
            responseTablePreparedUpdate = ub.prepare();
            updatedRows = this.getHelper().getResponseDao().update(responseTablePreparedUpdate);
            Log.v(TAG, "Responses under halo " + haloId + " marked as read updatedRows: " + updatedRows);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updatedRows;
    }

    /**
     * Called once the server accepts a response: the row is found by its local cId and receives
     * the server responseId, the server creation time and sent set to true.
     */
    public void updateResponseForSent(int cId, int responseId, Date createdAt) {
        try {
            UpdateBuilder<ResponseTable, Integer> responseTableIntegerUpdateBuilder = this.getHelper().getResponseDao().updateBuilder();
            Where<ResponseTable, Integer> where = responseTableIntegerUpdateBuilder.where();
            where.eq("cId", cId);
            responseTableIntegerUpdateBuilder.updateColumnValue("createdAt", createdAt);
            responseTableIntegerUpdateBuilder.updateColumnValue("responseId", responseId);
            responseTableIntegerUpdateBuilder.updateColumnValue("sent", true);
            responseTableIntegerUpdateBuilder.setWhere(where);
            PreparedUpdate<ResponseTable> preparedUpdate = responseTableIntegerUpdateBuilder.prepare();
            this.getHelper().getResponseDao().update(preparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a list of halos with all their responses inside one database transaction, so they are
     * committed together. Each halo is stored before its responses. Since addHalo and addResponse
     * catch their own SQLException, a failing row does not roll back the others; only an exception
     * that escapes them rolls back the whole transaction.
     */
    public void addHaloHistory(final ArrayList<Halo> allHalos, final Context ctx) {
        try {
            TransactionManager.callInTransaction(this.getHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Halo halo : allHalos) {
                        addHalo(halo, ctx);
                        SparseArray<List<Response>> responseMap = halo.getResponses();
                        // SparseArray is walked by index from 0 to size minus 1, and keyAt then
                        // get fetches the response list for each key; the key itself is only used
                        // for that lookup.
                        for (int i = 0; i < responseMap.size(); i++) {
                            int responseKey = responseMap.keyAt(i);
                            List<Response> responses = responseMap.get(responseKey);
                            for (Response response : responses) {
                                addResponse(response);
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds up unread halos and unread responses, each limited to rows whose userId column points
     * at an unblocked contact. Both counts are cast to int before adding. On failure the value
     * reached so far, or 0, is returned.
     */
    public int getTotalUnreadCount() {
        int totalUnread = 0;
        try {

            totalUnread = (int) this.getHelper().getHaloDao().countOf(this.getHelper().getHaloDao().queryBuilder().setCountOf(true).where().eq("read", false).and().in("userId", this.getHelper().getContactDao().queryForEq("blocked", false)).prepare());
            totalUnread += (int) this.getHelper().getResponseDao().countOf(this.getHelper().getResponseDao().queryBuilder().setCountOf(true).where().eq("read", false).and().in("userId", this.getHelper().getContactDao().queryForEq("blocked", false)).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return totalUnread;
    }

    /**
     * The user table is read as holding the signed-in user, and only its first row is used.
     * Returns null when the table is empty or the query fails.
     */
    public BrasaRioUser GetLoggedInUser() {
        BrasaRioUser user = null;
        try {
            List<UserTable> userTables = this.getHelper().getUserDao().queryForAll();
            if (userTables.isEmpty()) {
                return null;
            }
            UserTable userTable = userTables.get(0);
            user = new BrasaRioUser();
            user.setUserId(userTable.userId);
            user.setSessionToken(userTable.sessionToken);
            user.setEmail(userTable.email);
            user.setDeviceId(userTable.deviceId);
        } catch (SQLException e) {
            e.printStackTrace();
            user = null;
        }
        return user;
    }

    /**
     * createOrUpdate matches on the row's id field, so storing the same user again refreshes the
     * session token, email and device id instead of adding a row.
     */
    public void SetLoggedInUser(BrasaRioUser ghUser) {
        UserTable userTable = new UserTable();
        userTable.userId = ghUser.getUserId();
        userTable.sessionToken = ghUser.getSessionToken();
        userTable.email = ghUser.getEmail();
        userTable.deviceId = ghUser.getDeviceId();
        try {
            Log.v(TAG, "Storing user to SQLite");
            this.getHelper().getUserDao().createOrUpdate(userTable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one conversation per contact: if the contact already has one, that stored row is
     * returned unchanged and the passed object is ignored. Only a newly inserted conversation
     * triggers the NewConversation event, and only when sendEvent is true. Returns null on
     * failure.
     */
    public ConversationTable addConversation(ConversationTable conversation, boolean sendEvent) {
        ConversationTable previousConversation = null;
        try {
            previousConversation = this.getConversationForContact(conversation.contactTable);
            if (previousConversation == null) {
                previousConversation = this.getHelper().getConversationDao().createIfNotExists(conversation);
                Log.v(TAG, "updatedConversation : " + previousConversation);
                if (sendEvent) {
                    NewConversation event = new NewConversation();
                    event.conversation = previousConversation;
                    EventBus.getDefault().post(event);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            previousConversation = null;
        }
        return previousConversation;

    }

    /**
     * The foreign column userId is matched with a ContactTable object, which ORMLite compares by
     * the contact's id. Returns the first match, or null when there is none or the query fails.
     */
    public ConversationTable getConversationForContact(ContactTable contact) {
        List<ConversationTable> list;
        try {
            list = this.getHelper().getConversationDao().queryForEq("userId", contact);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes all rows of the user table, which makes GetLoggedInUser return null afterwards.
     */
    public void DeleteLoggedInUser() {
        try {
            TableUtils.clearTable(this.getHelper().getConnectionSource(), UserTable.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the user-related tables, leaving the map cache tables ClusterInfo and GridInfo to
     * ClearLocationDatabase. Each table is cleared by its own statement, so an exception stops the
     * tables after it from being cleared while the earlier ones stay empty.
     */
    public void ClearTables() {
        try {
            TableUtils.clearTable(this.getHelper().getConnectionSource(), HaloTable.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), ResponseTable.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), UserTable.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), ContactTable.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), PendingRequest.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), StoreItems.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), PurchasedItem.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), Friends.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), FriendRequest.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), MessageTable.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), ConversationTable.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), HaloAttributes.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), MyInt.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), UserImages.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), PendingUploads.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), Attributes.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), AttributesCategories.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), UserAttributes.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), NotificationTable.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties only the store items table, so a later addStoreItem loop starts from nothing.
     */
    public void clearStoreItems() {
        try {
            TableUtils.clearTable(this.getHelper().getConnectionSource(), StoreItems.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cached map clusters and the grid status flags read by getClutersFromDb and
     * getGridInfoStatus.
     */
    public void ClearLocationDatabase() {
        try {
            TableUtils.clearTable(this.getHelper().getConnectionSource(), ClusterInfo.class);
            TableUtils.clearTable(this.getHelper().getConnectionSource(), GridInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets blocked on the contact with that userId. The counts above that filter on blocked then
     * leave this contact out. Returns the number of rows changed, 0 when the contact is not
     * stored, or -1 on an exception.
     */
    public int BlockUser(int userId, Contact contact, Context con) {
        int update = -1;

        try {
            UpdateBuilder<ContactTable, Integer> ub = this.getHelper().getContactDao().updateBuilder();
            Where<ContactTable, Integer> where = ub.where();
            where.eq("userId", userId);
            ub.updateColumnValue("blocked", true);
            // update runs the builder directly; the where clause was created on this builder, so
            // it applies without setWhere.
            update = ub.update();
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
        return update;
    }

    /**
     * Only rows that are currently blocked match, so the return is 1 for a real change and 0 for a
     * contact that was not blocked. The halo unread count is refreshed afterwards because the
     * unread counts exclude blocked contacts. Returns -1 on an exception.
     */
    public int UnBlockUser(int userId, Context con) {
        int updatedRows = -1;
        PreparedUpdate<ContactTable> conversationTablePreparedUpdate;
        try {
            UpdateBuilder<ContactTable, Integer> ub = this.getHelper().getContactDao().updateBuilder();
            Where<ContactTable, Integer> where = ub.where();
            where.eq("userId", userId);
            where.and();
            where.eq("blocked", true);
            ub.updateColumnValue("blocked", false);
            ub.setWhere(where);
            conversationTablePreparedUpdate = ub.prepare();
            updatedRows = this.getHelper().getContactDao().update(conversationTablePreparedUpdate);
            Log.v(TAG, "UnBlockUser  " + userId + " marked as unblocked updatedRows: " + updatedRows);
            GHUtils.getInstance().UpdateHaloUnreadCount(con);
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
            updatedRows = -1;
        }
        return updatedRows;
    }

    /**
     * Works like BlockUser on the masterBlocked column, which unreadMessageTotalCount filters on
     * alongside blocked. Returns rows changed or -1 on an exception.
     */
    public int masterBlockUser(int userId, Contact contact, Context con) {
        int update = -1;

        try {
            UpdateBuilder<ContactTable, Integer> ub = this.getHelper().getContactDao().updateBuilder();
            Where<ContactTable, Integer> where = ub.where();
            where.eq("userId", userId);
            ub.updateColumnValue("masterBlocked", true);
            update = ub.update();
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
        return update;
    }

    /**
     * Clears masterBlocked only where it is set, then refreshes the halo unread count. Returns 1
     * for a change, 0 when nothing was set, -1 on an exception.
     */
    public int masterUnBlockUser(int userId, Context con) {
        int updatedRows = -1;
        PreparedUpdate<ContactTable> conversationTablePreparedUpdate;
        try {
            UpdateBuilder<ContactTable, Integer> ub = this.getHelper().getContactDao().updateBuilder();
            Where<ContactTable, Integer> where = ub.where();
            where.eq("userId", userId);
            where.and();
            where.eq("masterBlocked", true);
            ub.updateColumnValue("masterBlocked", false);
            ub.setWhere(where);
            conversationTablePreparedUpdate = ub.prepare();
            updatedRows = this.getHelper().getContactDao().update(conversationTablePreparedUpdate);
            Log.v(TAG, "UnBlockUser  " + userId + " marked as unblocked updatedRows: " + updatedRows);
            GHUtils.getInstance().UpdateHaloUnreadCount(con);
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
            updatedRows = -1;
        }
        return updatedRows;
    }

    /**
     * Queues a request that could not be sent yet, stored as its parameter string with a type.
     * Returns the stored row, or null on failure.
     */
    public PendingRequest addPendingRequest(String rquestParam, GHUtils.PENDING_REQUEST_TYPE type) {
        PendingRequest pendingRequest = null;
        PendingRequest pr = new PendingRequest();
        pr.requestParams = rquestParam;
        pr.type = type;
        try {
            pendingRequest = this.getHelper().getPendingRequestDao().createIfNotExists(pr);
        } catch (SQLException e) {
            e.printStackTrace();

        }
        return pendingRequest;
    }

    /**
     * Requests of type POINT_PURCHASE come back on their own first; only when none exist is the
     * whole queue returned, in any type. An empty queue yields null rather than an empty list.
     */
    public List<PendingRequest> getPendingRequests() {
        List<PendingRequest> list = null;
        try {
            QueryBuilder<PendingRequest, Integer> qb = this.getHelper().getPendingRequestDao().queryBuilder();
            qb.where().eq("type", GHUtils.PENDING_REQUEST_TYPE.POINT_PURCHASE);
            list = qb.query();
            if (list.isEmpty()) {
                list = this.getHelper().getPendingRequestDao().queryForAll();
                if (list.isEmpty()) {
                    list = null;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Finds queued send-halo requests of the three halo send types whose parameter string contains
     * the id as text. Matching is by substring, so for haloid 12 a parameter string holding 312 or
     * 120 also matches. Returns null when nothing matches.
     */
    public List<PendingRequest> getPendingHaloRequest(int haloid) {
        List<PendingRequest> list = null;
        try {
            QueryBuilder<PendingRequest, Integer> qb = this.getHelper().getPendingRequestDao().queryBuilder();
            // where.and and where.or with arguments group the given clauses, giving: params match
            // AND (type is one of the three halo send types).
            Where<PendingRequest, Integer> where = qb.where();
            where.and(
                    where.like("requestParams", "%" + haloid + "%"),
                    where.or(
                            where.eq("type", GHUtils.PENDING_REQUEST_TYPE.SEND_HALO),
                            where.eq("type", GHUtils.PENDING_REQUEST_TYPE.SEND_HALO_RANDOM),
                            where.eq("type", GHUtils.PENDING_REQUEST_TYPE.SEND_HALO_TO_USERID)
                    )
            );

            list = qb.query();
            if (list.isEmpty()) {
                list = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Looks for queued SEND_RESPONSE requests whose parameter string contains the id as a
     * substring, as in getPendingHaloRequest.
     */
    public List<PendingRequest> getPendingResponseRequest(int responseid) {
        List<PendingRequest> list = null;
        try {
            QueryBuilder<PendingRequest, Integer> qb = this.getHelper().getPendingRequestDao().queryBuilder();
            Where<PendingRequest, Integer> where = qb.where();
            where.like("requestParams", "%" + responseid + "%");
            where.and();
            where.eq("type", GHUtils.PENDING_REQUEST_TYPE.SEND_RESPONSE);
            list = qb.query();
            if (list.isEmpty()) {
                list = this.getHelper().getPendingRequestDao().queryForAll();
                if (list.isEmpty()) {
                    list = null;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Deletes by the request's id and returns the number of rows removed: 1 when found, 0 when
     * not, -1 when the delete throws.
     */
    public int deletePendingRequest(int requestId) {
        Log.v(TAG, "deletePendingRequest: " + requestId);
        int rowsDeleted = -1;
        try {
            rowsDeleted = this.getHelper().getPendingRequestDao().deleteById(requestId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rowsDeleted;
    }

    /**
     * Caches one map cluster for a zoom level. Null attributes are stored as an empty string,
     * which is the value getClutersFromDb matches when it is asked for clusters without
     * attributes. Returns the stored row, or null on failure.
     */
    public ClusterInfo addClustersToDb(int zoomLevel, double latitude, double longitude, int nUsers, ArrayList<MyInt> userids, String attributes, long nodeNumber) {
        ClusterInfo updatedCluster = null;
        ClusterInfo cI = new ClusterInfo();
        cI.latitude = latitude;
        cI.logitude = longitude;
        cI.nUsers = nUsers;
        cI.zoomLevel = zoomLevel;
        cI.userids = userids;
        cI.attributes = "";
        cI.nodeNumber = nodeNumber;
        if (attributes != null) {
            cI.attributes = attributes;
        } else {
            cI.attributes = "";
        }
        try {
            updatedCluster = this.getHelper().getClusterInfoDao().createIfNotExists(cI);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updatedCluster;
    }

    /**
     * Inserts or updates the cluster by its id and returns ORMLite's status, which says whether a
     * row was created; null on failure.
     */
    public Dao.CreateOrUpdateStatus updateCluser(ClusterInfo clusterInfo) {
        Dao.CreateOrUpdateStatus updatedCluster = null;
        try {
            updatedCluster = this.getHelper().getClusterInfoDao().createOrUpdate(clusterInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updatedCluster;
    }

    /**
     * The same object that was passed in is returned, whether or not the insert succeeded.
     */
    public MyInt addMyInt(MyInt userid) {
        MyInt addedMyInt = userid;
        try {
            this.getHelper().getMyIntDao().create(userid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return addedMyInt;
    }

    /**
     * Tells whether a grid cell was marked as loaded. With null attributes no attributes condition
     * is added, so a row for any attribute set can match; with a value, only that exact string
     * matches. Returns the first match's hasValue, or false when nothing is stored or the query
     * fails.
     */
    public boolean getGridInfoStatus(String gridLabel, String attributes) {
        boolean result = false;
        try {
            QueryBuilder<GridInfo, String> builder = this.getHelper().getGridInfoDao().queryBuilder();
            Where<GridInfo, String> where = builder.where();
            where.eq("gLabel", gridLabel);
            if (attributes != null) {
                where.and();
                where.eq("attributes", attributes);
            }
            List<GridInfo> gI = builder.query();
            if (gI != null && gI.size() != 0) {
                result = gI.get(0).hasValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts or updates the grid row through createOrUpdate, which decides by the row's id
     * whether to create or update.
     */
    public void updateGridInfoStatus(String label, boolean val, String attributes) {
        try {
            GridInfo gI = new GridInfo();
            gI.gLabel = label;
            gI.hasValue = val;
            gI.attributes = attributes;
            Dao.CreateOrUpdateStatus status = this.getHelper().getGridInfoDao().createOrUpdate(gI);
            Log.v(TAG, "updateGridInfoStatus label: " + label + "created " + status.isCreated());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns cached clusters inside a map rectangle at one zoom level. Left greater than right
     * means the box crosses the antimeridian: left 170 and right -170 search 170 to 180 and -180
     * to -170. The level is cast to int, so 12.7 becomes 12. Null or empty attributes match only
     * clusters stored with an empty string.
     */
    public List<ClusterInfo> getClutersFromDb(double topLatitude, double bottomLatitude, double leftLongitude, double rightLongitude, double level, String attributes) {
        try {
            QueryBuilder<ClusterInfo, Integer> qb = this.getHelper().getClusterInfoDao().queryBuilder();
            Where<ClusterInfo, Integer> where = qb.where();
            if (leftLongitude < rightLongitude) {
                where.between("logitude", leftLongitude, rightLongitude);
            } else {
                // Range crosses the antimeridian
                where.between("logitude", leftLongitude, 180.0);
                where.or();
                where.between("logitude", -180.0, rightLongitude);
            }
            where.and();
            where.between("latitude", bottomLatitude, topLatitude);
            where.and();
            where.eq("zoomLevel", (int) level);
            if (attributes != null && attributes.length() != 0) {
                where.and();
                where.eq("attributes", attributes);
            } else {
                where.and();
                where.eq("attributes", "");
            }
            qb.setWhere(where);
            List<ClusterInfo> list = qb.query();
            // An empty result is turned into null, so callers test for null rather than for an
            // empty list.
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * createIfNotExists leaves a row with the same id unchanged, so sending a changed item with an
     * existing id does not update it; clearStoreItems is used to start over.
     */
    public void addStoreItem(StoreItems item) {
        try {
            this.getHelper().getStoreItemsDao().createIfNotExists(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all store items ordered by type, or null when there are none or the query fails.
     */
    public List<StoreItems> getAllStoreItems() {
        List<StoreItems> list = null;
        try {
            QueryBuilder<StoreItems, Integer> qb = this.getHelper().getStoreItemsDao().queryBuilder();
            qb.orderBy("type", true);//Sort by ascending order
            list = qb.query();
            if (list.isEmpty()) {
                list = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the items of one type, or null when there are none or the query fails.
     */
    public List<StoreItems> getStoreItemFromType(String type) {
        List<StoreItems> list = null;
        try {
            QueryBuilder<StoreItems, Integer> qb = this.getHelper().getStoreItemsDao().queryBuilder();
            Where<StoreItems, Integer> where = qb.where();
            where.eq("type", type);
            qb.setWhere(where);
            list = qb.query();
            if (list.isEmpty()) {
                list = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Plain insert; a row with an existing id makes create throw, which is caught and printed.
     */
    public void addPurchasedItem(PurchasedItem item) {
        try {
            int created = this.getHelper().getPurchasedItemDao().create(item);
            Log.v(TAG, "created: " + created);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the stored quantity to the given value rather than adding to it: a row of type X
     * holding 3 becomes 5 when called with 5. When no row of that type exists, a new item is
     * inserted instead.
     */
    public void updatePurchasedItem(String type, int quantity) {

        try {
            UpdateBuilder<PurchasedItem, String> isUB = this.getHelper().getPurchasedItemDao().updateBuilder();
            Where<PurchasedItem, String> where = isUB.where();
            where.eq("type", type);
            isUB.updateColumnValue("quantity", quantity);
            isUB.setWhere(where);
            int numberUpdated = isUB.update();
            if (numberUpdated == 0) {
                PurchasedItem item = new PurchasedItem();
                item.quantity = quantity;
                item.type = type;
                addPurchasedItem(item);
            }
            Log.v(TAG, "numberUpdated: " + numberUpdated);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first purchased item of that type, or null when there is none or the query
     * fails.
     */
    public PurchasedItem getPurchasedItem(String type) {
        PurchasedItem item = null;
        try {
            QueryBuilder<PurchasedItem, String> qb = this.getHelper().getPurchasedItemDao().queryBuilder();
            Where<PurchasedItem, String> where = qb.where();
            where.eq("type", type);
            qb.setWhere(where);
            List<PurchasedItem> sList = qb.query();
            if (sList.isEmpty()) {
                item = null;
            } else {
                item = sList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }


    /*Friends and Friend Requst Start*/

    public void deleteFriendRequest(int requestid) {
        // Deletes every friend request row with this server requestid and logs how many went.
        DeleteBuilder<FriendRequest, Integer> deleteBuilder = null;
        try {
            deleteBuilder = this.getHelper().getFriendRequestDao().deleteBuilder();
            deleteBuilder.where().eq("requestid", requestid);
            int deletedRows = deleteBuilder.delete();
            Log.v(TAG, "Deleted rows: " + deletedRows);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares an incoming friend request with the stored one of the same requestid and applies at
     * most one change, checked in this order: newly accepted, no longer accepted, newly denied,
     * newly cancelled. The returned status holds the new state and the stored request as updated
     * in memory; its status stays at its default when nothing changed. Returns null when an
     * exception is thrown.
     */
    public FriendRequestStatus addFriendRequest(FriendRequest request, Context context, boolean showNotification, String imageHash) {
        FriendRequestStatus status = new FriendRequestStatus();
        try {
            // Status codes put into FriendRequestStatus.status for the caller.
            int new_request = 1;
            int accpeted_request = 2;
            int denied_request = 3;
            int cancel_request = 4;

            // Looks up by the server requestid, the same key the update helpers below match on.
            FriendRequest requestP = this.getRequestFromRequestId(request.requestid);

            if (requestP != null) {
                if (request.accepted && !requestP.accepted) {
                    //Update Accepted
                    requestP.accepted = true;

                    status.status = accpeted_request;

                    // The column is written to the database while requestP is changed in memory
                    // above, so the returned updatedRequest matches the stored row.
                    acceptFriendRequest(request.requestid);

                    // When the current user sent this request, the other side has accepted it, so
                    // a NEW_FRIEND notification about the recipient is stored.
                    if (request.requestfromuserid == BrasaRio.getInstance().getCurrentUser().getUserId()) {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("userid", request.requesttouserid);
                        bundle.putBoolean("FriendRequestAccepted", true);
                        ContactTable contact = DatabaseManager.getInstance(context).getContactFromId(request.requesttouserid);
                        NotificationTable notificationTable = new NotificationTable();
                        notificationTable.contactTable = contact;
                        notificationTable.createdAt = new Date();
                        // The request id is stored as text, which getNotification and
                        // deleteNotification later find with a substring match.
                        notificationTable.requestParams = "" + request.requestid;
                        notificationTable.type = GHUtils.NOTIFICATION_TYPE.NEW_FRIEND;
                        notificationTable.read = false;
                        DatabaseManager.getInstance(context).addNotification(notificationTable);
                    }

                    FriendRequestConfirmed event = new FriendRequestConfirmed();
                    event.requestid = request.requestid;
                    event.userId = request.requesttouserid;
                    EventBus.getDefault().post(event);

                } else if (!request.accepted && requestP.accepted) {
                    //Update not accepted
                    requestP.accepted = false;
                    // A request that was accepted and is now reported as not accepted is treated
                    // as pending again and reported with the new-request code.
                    status.status = new_request;
                    updateFriendRequestField("accepted", false, "requestid", request.requestid);
                } else if (request.denied && !requestP.denied) {
                    //Update denied
                    requestP.denied = true;

                    status.status = denied_request;

                    denyFriendRequest(request.requestid);

                    FriendRequestDenied event = new FriendRequestDenied();
                    event.requestid = request.requestid;
                    // The event carries the other party: the sender when the current user received
                    // the request, the recipient when the current user sent it.
                    if (request.requestfromuserid != BrasaRio.getInstance().getCurrentUser().getUserId()) {
                        event.userId = request.requestfromuserid;
                    } else {
                        event.userId = request.requesttouserid;
                    }

                    EventBus.getDefault().post(event);

                    // The pending friend-request notification for this request is removed and the
                    // friend request notification group is shown again so it reflects the removal.
                    deleteNotification(GHUtils.NOTIFICATION_TYPE.FRIEND_REQUEST, String.valueOf(event.requestid));
                    GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.FRIEND_REQUESTS, true, true, context);
                } else if (request.cancelled && !requestP.cancelled) {
                    //Update cancelled
                    requestP.cancelled = true;

                    status.status = cancel_request;

                    updateFriendRequestField("cancelled", true, "requestid", request.requestid);

                    deleteNotification(GHUtils.NOTIFICATION_TYPE.FRIEND_REQUEST, String.valueOf(request.requestid));

                    FriendRequestCancelled event = new FriendRequestCancelled();
                    event.requestid = request.requestid;

                    // requestReceived tells listeners whether the cancelled request was addressed
                    // to the current user, and userId again names the other party.
                    if (request.requestfromuserid == BrasaRio.getInstance().getCurrentUser().getUserId()) {
                        event.requestReceived = false;
                        event.userId = request.requesttouserid;
                    } else {
                        event.requestReceived = true;
                        event.userId = request.requestfromuserid;
                    }

                    EventBus.getDefault().post(event);

                    GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.FRIEND_REQUESTS, true, true, context);


                }
                status.updatedRequest = requestP;
            } else {
                // An unknown request that is already cancelled is not stored. Only its
                // notification, if any, is removed, and it is not reported as new.
                if (request.cancelled) {
                    NotificationTable notificationTable = getNotification(GHUtils.NOTIFICATION_TYPE.FRIEND_REQUEST, String.valueOf(request.requestid));
                    if (notificationTable != null) {
                        deleteNotification(notificationTable.notificationId);
                    }
                } else {
                    status.status = new_request;
                    // A brand-new request is stored and then reported as sent or received
                    // depending on whether the current user is its sender.
                    FriendRequest frndReq = this.getHelper().getFriendRequestDao().createIfNotExists(request);
                    status.updatedRequest = frndReq;

                    if (request.requestfromuserid == BrasaRio.getInstance().getCurrentUser().getUserId()) {
                        FriendRequestSent event = new FriendRequestSent();
                        event.requestToUserId = request.requesttouserid;
                        EventBus.getDefault().post(event);
                    } else {

                        FriendRequestReceived event = new FriendRequestReceived();
                        event.requestFromUserId = request.requestfromuserid;
                        EventBus.getDefault().post(event);
                    }
                }
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the newest notification of that type whose requestParams contains the given text, or
     * null when there is none or the query fails.
     */
    public NotificationTable getNotification(GHUtils.NOTIFICATION_TYPE notificationType, String requestParams) {
        NotificationTable notificationtable = null;
        try {
            QueryBuilder<NotificationTable, Integer> querybuilder = this.getHelper().getNotificationTableDao().queryBuilder();
            querybuilder.where().like("requestParams", "%" + requestParams + "%").and().eq("type", notificationType);
            querybuilder.orderBy("createdAt", false);
            notificationtable = querybuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return notificationtable;
    }

    /**
     * Same as the two-argument lookup, additionally limited to notifications about one contact
     * userId.
     */
    public NotificationTable getNotification(GHUtils.NOTIFICATION_TYPE notificationType, String requestParams, int userId) {
        NotificationTable notificationtable = null;
        try {
            QueryBuilder<NotificationTable, Integer> querybuilder = this.getHelper().getNotificationTableDao().queryBuilder();
            querybuilder.where().like("requestParams", "%" + requestParams + "%").and().eq("type", notificationType).and().eq("userId", userId);
            querybuilder.orderBy("createdAt", false);
            notificationtable = querybuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return notificationtable;
    }

    /**
     * Marks every stored request with this requestid as cancelled.
     */
    public void cancelFriendRequest(int requestid) {
        updateFriendRequestField("cancelled", true, "requestid", requestid);
    }

    /**
     * Marks every stored request with this requestid as denied.
     */
    public void denyFriendRequest(int requestid) {
        updateFriendRequestField("denied", true, "requestid", requestid);
    }

    /**
     * Marks every stored request with this requestid as accepted.
     */
    public void acceptFriendRequest(int requestid) {
        updateFriendRequestField("accepted", true, "requestid", requestid);
    }

    /**
     * Finds the request by its crequestid column and writes the server requestid into it, after
     * which the requestid-based lookups above can find it.
     */
    public void updateRequestIdForFriendRequest(int crequestid, int requestid) {
        updateFriendRequestField("requestid", requestid, "crequestid", crequestid);
    }

    /**
     * Sets one column to a value on every friend request row whose key column equals keyVal.
     * Column names are passed as text and are not checked before the statement runs.
     */
    public void updateFriendRequestField(String field, Object value, String key, Object keyVal) {
        UpdateBuilder<FriendRequest, Integer> cancelUB;
        try {
            cancelUB = this.getHelper().getFriendRequestDao().updateBuilder();
            Where<FriendRequest, Integer> where = cancelUB.where();
            where.eq(key, keyVal);
            cancelUB.updateColumnValue(field, value);
            cancelUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /* Friends section */


    public FriendsStatus addFriend(Friends friend, Context context, boolean incrCount) {
        // Compares an incoming friend row with the stored one by friendid. Codes: 1 for a new row,
        // 2 for an unfriend, 3 for friends again; the code stays at its default when the flag did
        // not change. incrCount only matters for a new row, while friend and unfriend always
        // adjust the friend counter in ProfilePreferences. Returns null when an exception is
        // thrown.
        FriendsStatus status = new FriendsStatus();
        try {
            int newFriend = 1;
            int unfriend = 2;
            int friendsagain = 3;

            Friends friendP = this.getFriendFromId(friend.friendid);
            if (friendP != null) {
                if (friend.friend && !friendP.friend) {
                    friendP.friend = true;
                    friend(friend.friendid, friend.userid, context);

                    status.status = friendsagain;
                } else if (!friend.friend && friendP.friend) {
                    //unfriend
                    friendP.friend = false;
                    unfriend(friend.friendid, friend.userid, context);
                    status.status = unfriend;
                }
                status.updatedFriend = friendP;
            } else {
                // A new row is inserted as given, and the caller decides through incrCount whether
                // this counts as a newly added friend.
                Friends nFriends = this.getHelper().getFriendsDao().createIfNotExists(friend);
                status.updatedFriend = nFriends;
                status.status = newFriend;
                if (incrCount)
                ProfilePreferences.getInstance(context).incrementFriends(1);
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the friend flag to false, posts Unfriend, removes this contact's friend-request
     * notifications, refreshes the friend request notification group and lowers the stored friend
     * count by one, in that order.
     */
    public void unfriend(int friendid, int userid, Context context) {
        updateFriendField("friend", false, "friendid", friendid);
        Unfriend event = new Unfriend();
        event.friendid = friendid;
        event.otherUserid = userid;
        EventBus.getDefault().post(event);
        ContactTable cT = getContactFromId(userid);
        deleteNotification(GHUtils.NOTIFICATION_TYPE.FRIEND_REQUEST, cT);
        GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.FRIEND_REQUESTS, true, true, context);
        ProfilePreferences.getInstance(context).decrementFriends(1);
    }

    /**
     * Sets the friend flag back to true and raises the stored friend count by one; unlike
     * unfriend, no event is posted.
     */
    public void friend(int friendid, int userid, Context context) {
        updateFriendField("friend", true, "friendid", friendid);
        ProfilePreferences.getInstance(context).incrementFriends(1);
    }

    /**
     * Sets one column to a value on every Friends row whose key column equals keyVal, with the
     * column names passed as text.
     */
    public void updateFriendField(String field, Object value, String key, Object keyVal) {
        UpdateBuilder<Friends, Integer> cancelUB;
        try {
            cancelUB = this.getHelper().getFriendsDao().updateBuilder();
            Where<Friends, Integer> where = cancelUB.where();
            where.eq(key, keyVal);
            cancelUB.updateColumnValue(field, value);
            cancelUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every request addressed to the current user, whatever its accepted, denied or
     * cancelled state, or null on failure. A current user must be set.
     */
    public List<FriendRequest> getPendingFriendRequests() {
        List<FriendRequest> list = null;
        try {
            list = this.getHelper().getFriendRequestDao().queryForEq("requesttouserid", BrasaRio.getInstance().getCurrentUser().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns rows whose friend flag is true, or null on failure.
     */
    public List<Friends> getFriendsList() {
        List<Friends> list = null;
        try {
            list = this.getHelper().getFriendsDao().queryForEq("friend", true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns current friends with at least one counted message, newest updatedat first, which is
     * the order getConversation() builds its list in. An empty result becomes null.
     */
    public List<Friends> getFriendsListConversationSortedForUpdatedAt() {
        List<Friends> list = null;
        try {
            QueryBuilder<Friends, Integer> qb = this.getHelper().getFriendsDao().queryBuilder();
            Where<Friends, Integer> where = qb.where();
            where.eq("friend", true);
            where.and();
            where.gt("messageCount", 0);
            qb.orderBy("updatedat", false);
            qb.setWhere(where);
            list = qb.query();
            if (list.isEmpty()) {
                list = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Stamps the friend's updatedat with the current time, which moves it to the top of
     * getFriendsListConversationSortedForUpdatedAt.
     */
    public void updateFriendIdForUpdatedAt(int friendid) {
        PreparedUpdate<Friends> friendsPreparedUpdate;
        UpdateBuilder<Friends, Integer> fub;
        try {
            fub = this.getHelper().getFriendsDao().updateBuilder();
            Where<Friends, Integer> where = fub.where();
            where.eq("friendid", friendid);

            fub.updateColumnValue("updatedat", new Date(System.currentTimeMillis()));
            fub.setWhere(where);
            friendsPreparedUpdate = fub.prepare();
            this.getHelper().getFriendsDao().update(friendsPreparedUpdate);
            Log.v(TAG, "friends updated at set to now");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Upserts a message by its server messageid. A known message keeps its local cId, stored
     * translation and conversation, and is updated; a new one gets its conversation resolved
     * through addConversation and is inserted. The stored row is returned only for an insert; an
     * update or a failure returns null.
     */
    public MessageTable addMessage(MessageTable mt, boolean incrementCount) {
        boolean create = true;
        MessageTable pMessage;
        if (mt.messageid > 0) {
            Log.i(TAG, "message content: " + mt.content);
            pMessage = this.getMessageFromId(mt.messageid);
            Log.i(TAG, "Previous message: " + pMessage);

            if (pMessage != null) {
                mt.cId = pMessage.cId;
                mt.translation = pMessage.translation;
                // An incoming message without a conversation inherits the stored one. One whose
                // conversation has no local cId yet, such as 0, takes the stored cId and language
                // settings so the update keeps pointing at the same conversation.
                if (mt.conversationTable == null) {
                    mt.conversationTable = pMessage.conversationTable;
                } else if (pMessage.conversationTable != null) {
                    if (mt.conversationTable.cId < 1) {
                        mt.conversationTable.cId = pMessage.conversationTable.cId;
                        mt.conversationTable.senderLanguage = pMessage.conversationTable.senderLanguage;
                        mt.conversationTable.useTranslation = pMessage.conversationTable.useTranslation;
                    }
                }
                create = false;
            }
        }
        if (create) {
            try {
                // addConversation returns the contact's existing conversation when one exists, so
                // the message is attached to it instead of creating a second conversation;
                // incrementCount also decides whether NewConversation is posted.
                mt.conversationTable = addConversation(mt.conversationTable, incrementCount);
                MessageTable result = this.getHelper().getMessagesDao().createIfNotExists(mt);
                if (incrementCount) {
                    // rootid is used as the friendid here. Raising messageCount is what makes the
                    // friend appear in getFriendsListConversationSortedForUpdatedAt, and the
                    // conversation's updatedat is set to now.
                    updateMessageCountForFriend(result.rootid, 1);
                    updateConversationTableForUpdatedAt(result.conversationTable.cId);
                }
                // A conversation hidden through deleteConversation is shown again when a new
                // message arrives, both in memory and in the table.
                if (mt.conversationTable.deleted) {
                    mt.conversationTable.deleted = false;
                    updateConversationTableForDeleted((mt.conversationTable.cId));
                }
                return result;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                this.getHelper().getMessagesDao().update(mt);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Clears the deleted flag of the conversation with this local cId, so it shows up again after
     * a soft delete.
     */
    public void updateConversationTableForDeleted(int cId) {
        try {
            UpdateBuilder<ConversationTable, Integer> conversationTableIntegerUpdateBuilder = this.getHelper().getConversationDao().updateBuilder();
            Where<ConversationTable, Integer> where = conversationTableIntegerUpdateBuilder.where();
            where.eq("cId", cId);
            conversationTableIntegerUpdateBuilder.updateColumnValue("deleted", false);
            conversationTableIntegerUpdateBuilder.setWhere(where);
            PreparedUpdate<ConversationTable> preparedUpdate = conversationTableIntegerUpdateBuilder.prepare();
            this.getHelper().getConversationDao().update(preparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a message by server messageid and returns the first match, or null when there is none
     * or the query fails.
     */
    public MessageTable getMessageFromId(int messageid) {
        MessageTable mt = null;
        try {
            List<MessageTable> rList = this.getHelper().getMessagesDao().queryForEq("messageid", messageid);
            if (rList != null && rList.size() != 0) {
                mt = rList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mt;
    }

    /**
     * Takes the newest message with source 'N' in the conversation, by messageid, and returns its
     * rootid. When there is none, or its rootid is 0, falls back to the haloId of a halo from that
     * user. Returns 0 when neither exists or the query fails.
     */
    public int getHaloIdFromMessages(int cId, int userid) {
        int haloid = 0;
        try {
            QueryBuilder<MessageTable, Integer> qb = this.getHelper().getMessagesDao().queryBuilder();
            qb.where().eq("conversationid", cId).and().eq("source", 'N');
            qb.orderBy("messageid", false);
            MessageTable message = qb.queryForFirst();
            if (message!=null && message.rootid!=0){
                haloid = message.rootid;
            } else {
                HaloTable ht = getHaloFromUserId(userid);
                if (ht!=null){
                    haloid = ht.haloId;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return haloid;
    }

    /**
     * Returns the first Friends row with this friendid, or null.
     */
    public Friends getFriendFromId(int friendid) {
        try {
            List<Friends> list = this.getHelper().getFriendsDao().queryForEq("friendid", friendid);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves a friend row to its contact through the row's userid. Returns null when the friend
     * or the contact is missing or the lookup fails.
     */
    public ContactTable getFriendsContact(int friendId) {
        Friends friend = getFriendFromId(friendId);
        if (friend != null) {
            try {
                return this.getHelper().getContactDao().queryForId(friend.userid);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Marks read only the unread messages the other user sent into this conversation, and returns
     * how many changed, so a repeat call returns 0.
     */
    public int markMessagesAsRead(int cId, int secondUserId) {
        int updatedRows = 0;
        PreparedUpdate<MessageTable> messagesPreparedUpdate;
        try {
            UpdateBuilder<MessageTable, Integer> cub = this.getHelper().getMessagesDao().updateBuilder();
            Where<MessageTable, Integer> where = cub.where();
            where.eq("conversationid", cId);
            where.and();
            where.eq("fromUserId", secondUserId);
            where.and();
            where.eq("read", false);
            cub.updateColumnValue("read", true);
            cub.setWhere(where);
            messagesPreparedUpdate = cub.prepare();
            updatedRows = this.getHelper().getMessagesDao().update(messagesPreparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updatedRows;
    }

    /**
     * Looks the message up by the table's id, the local cId, unlike getMessageFromId, which
     * matches on the server messageid.
     */
    public MessageTable getMessageFromCId(int cId) {
        MessageTable mt = null;
        try {
            mt = this.getHelper().getMessagesDao().queryForId(cId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mt;
    }

    /**
     * Called when the server accepts a message. The row must match the rootid, the recipient, the
     * local cId and still be unsent; it then gets the given sent value, the server time and the
     * server messageid. A message already marked sent is not changed again.
     */
    public void updateForSentMessage(boolean val, int friendid, int secondUserId, Date createdAt, int messageid, int cId, int conversationid) {
        PreparedUpdate<MessageTable> messagesPreparedUpdate;
        UpdateBuilder<MessageTable, Integer> cub;
        try {
            cub = this.getHelper().getMessagesDao().updateBuilder();
            Where<MessageTable, Integer> where = cub.where();
            where.eq("rootid", friendid);
            where.and();
            where.eq("toUserId", secondUserId);
            where.and();
            where.eq("sent", false);
            where.and();
            where.eq("cId", cId);
            cub.updateColumnValue("sent", val);
            cub.updateColumnValue("createdAt", createdAt);
            cub.updateColumnValue("messageid", messageid);

            cub.setWhere(where);
            messagesPreparedUpdate = cub.prepare();
            int updatedRows = this.getHelper().getMessagesDao().update(messagesPreparedUpdate);
            Log.v(TAG, "Messages under friendid " + friendid + " marked as sent updatedRows: " + updatedRows);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts unviewed friend requests whose sender is an unblocked contact, using a subquery that
     * selects only the userId column of those contacts. Returns -1 when the query fails, so a
     * failure can be told apart from 0.
     */
    public int getNumberOfNewFriendRequest() {

        int newRequestId = -1;

        try {
            QueryBuilder<ContactTable, Integer> unblockedContacts = this.getHelper().getContactDao().queryBuilder().selectColumns("userId");
            unblockedContacts.where().eq("blocked", false);
            newRequestId = (int) this.getHelper().getFriendRequestDao().countOf(this.getHelper().getFriendRequestDao().queryBuilder().setCountOf(true).where().eq("viewed", false).and().in("requestfromuserid", unblockedContacts).prepare());
            Log.i(TAG, "New friend request" + newRequestId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return newRequestId;
    }

    /**
     * True only when the request is stored and is none of accepted, cancelled or denied, meaning
     * it is still open. A request not stored yields false.
     */
    public boolean isValidFriendRequest(int requestid) {
        boolean accepted = false;
        try {
            List<FriendRequest> list = this.getHelper().getFriendRequestDao().queryForEq("requestid", requestid);
            if (list != null && list.size() > 0) {
                FriendRequest request = list.get(0);
                if (!request.accepted && !request.cancelled && !request.denied) {
                    accepted = true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return accepted;
    }

    /**
     * Adds valueToIncrement to messageCount with one SQL expression, so the current value is never
     * read into Java: a count of 4 with an increment of 1 becomes 5, and a negative value lowers
     * it. Returns the number of rows changed.
     */
    public int updateMessageCountForFriend(int friendid, int valueToIncrement) {
        int updatedRows = 0;
        UpdateBuilder<Friends, Integer> ub;
        PreparedUpdate<Friends> friendsPreparedUpdate;
        try {
            ub = this.getHelper().getFriendsDao().updateBuilder();
            Where<Friends, Integer> where = ub.where();
            where.eq("friendid", friendid);
            ub.updateColumnExpression("messageCount", "messageCount + " + valueToIncrement);
            ub.setWhere(where);
            friendsPreparedUpdate = ub.prepare();
            updatedRows = this.getHelper().getFriendsDao().update(friendsPreparedUpdate);
            Log.i(TAG, "updateMessageCountForFriend updatedRows: " + updatedRows);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updatedRows;
    }

    /**
     * Builds one Conversation per friend with messages, in the order of
     * getFriendsListConversationSortedForUpdatedAt, filling in only the last message when the
     * friend's userid has a conversation row. Returns null rather than an empty list when no
     * friend has messages.
     */
    public List<Conversation> getConversation() {
        Conversation conversation;
        List<Conversation> conversations = new ArrayList<Conversation>();
        List<Friends> friendList = getFriendsListConversationSortedForUpdatedAt();
        if (friendList != null && friendList.size() > 0) {
            for (Friends friend : friendList) {
                conversation = new Conversation();
                ConversationTable friendConversation = getConversationTableFromUserId(friend.userid);
                if (friendConversation != null) {
                    conversation.setLastMessage(getLastMessageForConversation(friendConversation.cId));
                }
                conversations.add(conversation);
            }
        } else {
            conversations = null;
        }
        return conversations;
    }

    /**
     * When the contact is not stored, an empty Conversation is returned. When the contact exists
     * but has no conversation row, reading its cId throws and the method returns null.
     */
    public Conversation getConversation(int userid) {
        Conversation conversation = null;
        try {
            conversation = new Conversation();
            ContactTable contactTable = getContactFromId(userid);
            if (contactTable != null) {
                ConversationTable ct = this.getConversationForContact(contactTable);
                conversation.setConversation(ct);
                conversation.setUnreadMessages(getUnreadMessageCount(ct.cId));
                conversation.setLastMessage(getLastMessageForConversation(ct.cId));
            }
        } catch (Exception e) {
            e.printStackTrace();
            conversation = null;
        }
        return conversation;

    }

    /**
     * Looks the conversation up by server conversationid. If none is stored, reading its cId
     * throws and the method returns null.
     */
    public Conversation getConversationFromId(int conversationId) {
        Conversation conversation = null;
        try {
            conversation = new Conversation();

            ConversationTable ct = getConversationTable(conversationId);

            conversation.setConversation(ct);
            conversation.setUnreadMessages(getUnreadMessageCount(ct.cId));
            conversation.setLastMessage(getLastMessageForConversation(ct.cId));
        } catch (Exception e) {
            e.printStackTrace();
            conversation = null;
        }
        return conversation;

    }

    /**
     * Finds a conversation by its server conversationid and returns the first match, or null.
     */
    public ConversationTable getConversationTable(int id) {
        List<ConversationTable> list;
        try {
            list = this.getHelper().getConversationDao().queryForEq("conversationid", id);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ConversationTable getConversationTableFromUserId(int userid) {
        List<ConversationTable> list;
        // A ContactTable holding only the userId is enough for the foreign-key match, because
        // ORMLite compares the contact by its id.
        ContactTable ct = new ContactTable();
        ct.userId = userid;
        try {
            list = this.getHelper().getConversationDao().queryForEq("userId", ct);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps an already loaded conversation with its unread count and latest message; returns null
     * when any of that fails, including a null argument.
     */
    public Conversation getConversation(ConversationTable conversationTable) {
        Conversation conversation = null;
        try {
            conversation = new Conversation();
            conversation.setConversation(conversationTable);
            conversation.setUnreadMessages(getUnreadMessageCount(conversationTable.cId));
            conversation.setLastMessage(getLastMessageForConversation(conversationTable.cId));
        } catch (Exception e) {
            e.printStackTrace();
            conversation = null;
        }
        return conversation;

    }

    /**
     * Writes the server conversationid into the conversation of that user and then posts
     * ConversationUpdatedIds with that single id. No event is posted when the update throws.
     */
    public void updateConversationTableForId(int userid, int conversationid) {
        try {
            UpdateBuilder<ConversationTable, Integer> conversationTableIntegerUpdateBuilder = this.getHelper().getConversationDao().updateBuilder();
            Where<ConversationTable, Integer> where = conversationTableIntegerUpdateBuilder.where();
            where.eq("userId", userid);

            conversationTableIntegerUpdateBuilder.updateColumnValue("conversationid", conversationid);
            conversationTableIntegerUpdateBuilder.setWhere(where);
            PreparedUpdate<ConversationTable> preparedUpdate = conversationTableIntegerUpdateBuilder.prepare();
            this.getHelper().getConversationDao().update(preparedUpdate);

            ConversationUpdatedIds event = new ConversationUpdatedIds();
            event.conversationids = new ArrayList<Integer>();
            event.conversationids.add(conversationid);

            EventBus.getDefault().post(event);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the conversation's updatedat to now; addMessage calls this for new messages when
     * incrementCount is true.
     */
    public void updateConversationTableForUpdatedAt(int cId) {
        try {
            UpdateBuilder<ConversationTable, Integer> conversationTableIntegerUpdateBuilder = this.getHelper().getConversationDao().updateBuilder();
            Where<ConversationTable, Integer> where = conversationTableIntegerUpdateBuilder.where();
            where.eq("cId", cId);

            conversationTableIntegerUpdateBuilder.updateColumnValue("updatedat", new Date());
            conversationTableIntegerUpdateBuilder.setWhere(where);
            PreparedUpdate<ConversationTable> preparedUpdate = conversationTableIntegerUpdateBuilder.prepare();
            this.getHelper().getConversationDao().update(preparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts open requests addressed to the current user whose userId column points at an
     * unblocked contact. Any exception yields 0.
     */
    public int getFriendRequestCount() {
        int count = 0;
        try {
            count = (int) this.getHelper().getFriendRequestDao().countOf(this.getHelper().getFriendRequestDao().queryBuilder().setCountOf(true).where().eq("accepted", false).and().eq("cancelled", false).and().eq("denied", false).and().eq("requesttouserid", BrasaRio.getInstance().getCurrentUser().getUserId()).and().in("userId", this.getHelper().getContactDao().queryForEq("blocked", false)).prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts unread messages addressed to the current user in the conversation with this
     * conversationid; any exception yields 0.
     */
    public int getUnreadMessageCount(int cId) {
        int count = 0;
        try {
            count = (int) this.getHelper().getMessagesDao().countOf(this.getHelper().getMessagesDao().queryBuilder().setCountOf(true).where().eq("read", false).and().eq("conversationid", cId).and().eq("toUserId", BrasaRio.getInstance().getCurrentUser().getUserId()).prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts every unread message addressed to the current user across conversations, joining
     * messages to their conversations and those to contacts so that contacts marked blocked or
     * masterBlocked are left out. Any exception yields 0.
     */
    public int unreadMessageTotalCount() {
        int count = 0;
        try {

            QueryBuilder<MessageTable, Integer> q1 = this.getHelper().getMessagesDao().queryBuilder();
            q1.setCountOf(true).where().eq("read", false).and().eq("toUserId", BrasaRio.getInstance().getCurrentUser().getUserId());


            QueryBuilder<ConversationTable, Integer> q2 = this.getHelper().getConversationDao().queryBuilder();
            QueryBuilder<ContactTable, Integer> q3 = this.getHelper().getContactDao().queryBuilder();
            q3.where().eq("blocked", false).and().eq("masterBlocked", false);

            count = (int) this.getHelper().getMessagesDao().countOf(q1.join(q2.join(q3)).prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts unread notifications of every type; any exception yields 0.
     */
    public int unreadNotificationCount() {
        int count = 0;
        try {
            count = (int) this.getHelper().getNotificationTableDao().countOf(this.getHelper().getNotificationTableDao().queryBuilder().setCountOf(true).where().eq("read", false).prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Collects the friendid of every current friend; returns an empty list when there are none or
     * the query fails.
     */
    List<Integer> getFriendsFriendId() {
        List<Integer> friendIds = new ArrayList<Integer>();
        try {
            List<Friends> list = this.getHelper().getFriendsDao().queryBuilder().where().eq("friend", true).query();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    friendIds.add(list.get(i).friendid);
                }
                return friendIds;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return friendIds;
    }

    /**
     * Returns the newest message of the conversation by createdAt, or null when it has none. A
     * failing query is ignored without logging and also yields null.
     */
    public MessageTable getLastMessageForConversation(int cId) {
        MessageTable mt = null;
        try {
            new MessageTable();
            QueryBuilder<MessageTable, Integer> qb = this.getHelper().getMessagesDao().queryBuilder();
            qb.where().eq("conversationid", cId);
            qb.orderBy("createdAt", false);
            mt = qb.queryForFirst();
        } catch (SQLException e) {
        }
        return mt;
    }

    /**
     * Returns the Friends row for this user while the friend flag is true, or null, so a former
     * friend counts as not a friend.
     */
    public Friends isFriend(int userid) {
        try {
            List<Friends> list = this.getHelper().getFriendsDao().queryBuilder().where().eq("userid", userid).and().eq("friend", true).query();
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an open request, none of accepted, cancelled or denied, addressed to this user, or
     * null. The sender is not checked.
     */
    public FriendRequest friendRequestSent(int userid) {
        try {
            List<FriendRequest> list = this.getHelper().getFriendRequestDao().queryBuilder().where().eq("requesttouserid", userid).and().eq("accepted", false).and().eq("cancelled", false).and().eq("denied", false).query();
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an open request sent by this user, or null. The recipient is not checked.
     */
    public FriendRequest friendRequestReceived(int userid) {
        try {
            List<FriendRequest> list = this.getHelper().getFriendRequestDao().queryBuilder().where().eq("requestfromuserid", userid).and().eq("accepted", false).and().eq("cancelled", false).and().eq("denied", false).query();
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first request with this server requestid, or null.
     */
    public FriendRequest getRequestFromRequestId(int requestId) {
        try {
            List<FriendRequest> list = this.getHelper().getFriendRequestDao().queryForEq("requestid", requestId);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*Friends and Friend requests end*/

    public List<ContactTable> getContacts(ArrayList<Integer> userids) {
        // Loads the contacts whose userId is in the list; returns null on failure.
        List<ContactTable> list = null;
        try {
            list = this.getHelper().getContactDao().queryBuilder().where().in("userId", userids).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The category is stored or updated first so the attribute's reference to it exists; the
     * attribute itself is only inserted when its id is not stored yet, so an existing attribute
     * keeps its old values.
     */
    public void addAttribute(Attributes attribute) {
        try {
            addAttributesCategory(attribute.category);
            this.getHelper().getAttributesDao().createIfNotExists(attribute);


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates the attribute by its id, leaving its category untouched.
     */
    public void createOrUpdateAttribute(Attributes attribute) {
        try {
            this.getHelper().getAttributesDao().createOrUpdate(attribute);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each attribute, inserts its category when missing and then inserts or updates the
     * attribute, all in one ORMLite batch. Unlike addAttribute, an existing category is not
     * updated. A failing attribute is caught inside the loop, so the rest are still stored.
     */
    public void createAttributesBatch(final List<Attributes> attributesList) {
        try {
            this.getHelper().getAttributesDao().callBatchTasks(new Callable<Void>() {
                public Void call() {
                    for (Attributes attribute : attributesList) {
                        try {
                            DatabaseManager.this.getHelper().getAttributesCategoriesDao().createIfNotExists(attribute.category);
                            DatabaseManager.this.getHelper().getAttributesDao().createOrUpdate(attribute);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The attribute table is keyed by a String id, so numeric ids must be passed as text, as
     * updateAttribute does.
     */
    public Attributes getAttributeFromId(String id) {
        Attributes attributes = null;
        try {
            attributes = this.getHelper().getAttributesDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return attributes;
    }

    /**
     * Returns the first attribute whose name matches exactly, or null.
     */
    public Attributes getAttributeFromAttribute(String attribute) {
        try {
            List<Attributes> list = this.getHelper().getAttributesDao().queryForEq("attribute", attribute);
            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns attribute names into a comma-separated list of their ids in ascending order, so the
     * same set of names always gives the same string: names whose ids are 7, 3 and 12 give
     * "3,7,12". Returns null when none of the names are stored or the query fails.
     */
    public String getAttributeIndex(ArrayList<String> attributes) {
        String attributesIds = "";
        try {
            List<Attributes> attributeslist = this.getHelper().getAttributesDao().queryBuilder().orderBy("attributeid", true).where().in("attribute", attributes).query();
            if (attributeslist.size() <= 0) {
                return null;
            }
            for (int i = 0; i < attributeslist.size(); i++) {
                Attributes attribute = attributeslist.get(i);
                attributesIds += attribute.attributeid + ",";
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Strips the trailing comma left by the loop.
        if (attributesIds.length() > 0) {
            return attributesIds.substring(0, attributesIds.length() - 1);
        }
        return null;
    }

    /**
     * Returns every attribute, or only those flagged as interests when all is false, highest score
     * first; null on failure.
     */
    public List<Attributes> getAttributeList(boolean all) {
        List<Attributes> list = null;
        try {
            QueryBuilder<Attributes, String> a1Qb = this.getHelper().getAttributesDao().queryBuilder();
            if (!all) {
                a1Qb.where().eq("showasinterest", true);
            }
            a1Qb.orderBy("score", false);
            list = a1Qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Pages through active attributes with offset and limit. In SQLite a comparison like
     * attribute='male' is 1 or 0, so sorting it descending puts that row first: for a female user
     * the male attribute comes first, then female, then the rest by score and name.
     */
    public List<Attributes> getAttributeListWithLimit(long limit, long offset, String gender) {
        try {
            QueryBuilder<Attributes, String> a1Qb = this.getHelper().getAttributesDao().queryBuilder();
            a1Qb.where().eq("active", true);
            String orderBy;
            // Gender attributes come first, the opposite gender ahead of the user's own
            if (gender.equalsIgnoreCase("female")) {
                orderBy = "attribute='male' desc, attribute='female' desc, score desc, attribute";
            } else {
                orderBy = "attribute='female' desc, attribute='male' desc, score desc, attribute";
            }

            a1Qb.offset(offset).limit(limit).orderByRaw(orderBy);
            return this.getHelper().getAttributesDao().query(a1Qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the given values onto the stored attribute with the same id and saves it. Returns 1
     * when updated, or 0 when the attribute is not stored or the update fails.
     */
    public int updateAttribute(Attributes attribute) {
        int updatedRows = 0;
        try {
            Attributes at = this.getAttributeFromId("" + attribute.attributeid);
            if (at != null) {
                at.attribute = attribute.attribute;
                at.category = attribute.category;
                at.imageHash = attribute.imageHash;
                at.showasinterest = attribute.showasinterest;
                at.score = attribute.score;
                at.translation = attribute.translation;
                at.active = attribute.active;
                updatedRows = this.getHelper().getAttributesDao().update(at);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updatedRows;
    }

    /**
     * Plain insert with no check for an existing link between this halo and attribute.
     */
    public void addHaloAttribute(HaloAttributes haloAttribute) {
        try {
            this.getHelper().getHaloAttributesDao().create(haloAttribute);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the link between a user and an attribute only when that pair is not stored yet.
     */
    public void addUserAttribute(UserAttributes userAttribute) {
        try {
            if (!existsUserAttribute(userAttribute)) {
                this.getHelper().getUserAttributesDao().create(userAttribute);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts rows with the same attribute id and contact userId; a failing count leaves false, so
     * the caller then tries the insert.
     */
    private boolean existsUserAttribute(UserAttributes userAttribute) {
        boolean exists = false;
        try {
            QueryBuilder<UserAttributes, Integer> qb = this.getHelper().getUserAttributesDao().queryBuilder();
            qb.where().eq("attributeid", userAttribute.attribute.attributeid).and().eq("userId", userAttribute.contactTable.userId);
            if (qb.countOf() != 0) {
                exists = true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Returns the attribute of each link stored for this user, or an empty list when there is none
     * or the query fails.
     */
    public ArrayList<Attributes> getAttributesForUser(int userid) {
        ArrayList<Attributes> attributeList = new ArrayList<Attributes>();
        try {
            List<UserAttributes> list = this.getHelper().getUserAttributesDao().queryForEq("userId", userid);
            for (int i = 0; i < list.size(); i++) {
                attributeList.add(list.get(i).attribute);
            }
            return attributeList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return attributeList;
    }

    /**
     * Returns the attributes linked to one halo by its local cId, which addHalo writes for each
     * halo attribute.
     */
    public ArrayList<Attributes> getAttributesForHalo(int cid) {
        ArrayList<Attributes> attributeList = new ArrayList<>();
        try {
            List<HaloAttributes> list = this.getHelper().getHaloAttributesDao().queryForEq("cId", cid);
            for (int i = 0; i < list.size(); i++) {
                attributeList.add(list.get(i).attribute);
            }

            return attributeList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return attributeList;
    }

    /**
     * Returns every stored user image, or null on failure.
     */
    public List<UserImages> getUserImagesList() {
        List<UserImages> list = null;
        try {
            list = this.getHelper().getUserImagesDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the first image whose imagehash equals the given text, or null.
     */
    public UserImages getImageFromhash(String hash) {
        try {
            List<UserImages> list = this.getHelper().getUserImagesDao().queryForEq("imagehash", hash);
            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The path is stored in the imagehash column and only added when no row with that value exists
     * yet.
     */
    public void addUserImage(String path) {
        try {
            UserImages existingUserImage = getImageFromhash(path);
            if (existingUserImage == null) {
                UserImages image = new UserImages();
                image.imagehash = path;
                this.getHelper().getUserImagesDao().create(image);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the message with this local cId for upload, linking the message row when one is
     * found; createIfNotExists skips an entry whose id is already stored.
     */
    public void addToPendingUploads(int cId, int requestId) {
        try {
            PendingUploads p = new PendingUploads();
            MessageTable mt = getMessageFromCId(cId);
            p.cId = cId;
            p.requestId = requestId;
            p.messageTable = mt;
            this.getHelper().getPendingUploadsDao().createIfNotExists(p);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every queued upload into a new list, including those in progress; returns an empty
     * list on failure.
     */
    public List<PendingUploads> queryForAllPendingUploads() {
        List<PendingUploads> mtList = new ArrayList<>();
        try {
            List<PendingUploads> pList = this.getHelper().getPendingUploadsDao().queryForAll();
            for (PendingUploads p :
                    pList) {
                mtList.add(p);
            }
            return mtList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mtList;
    }

    /**
     * This method and markPendingUploadInProgress are both synchronized, so they do not run at
     * once on this manager. Deletes the queued uploads of this cId and returns how many went.
     */
    public synchronized int deleteFromPendingUploads(int cId) {
        int delete = 0;
        DeleteBuilder<PendingUploads, Integer> pDB;
        try {
            pDB = this.getHelper().getPendingUploadsDao().deleteBuilder();
            pDB.where().eq("cId", cId);
            delete = this.getHelper().getPendingUploadsDao().delete(pDB.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return delete;
    }


    /**
     * Sets or clears inProgress for the queued uploads of this cId; uploads in progress are
     * skipped by getPendingUploadsCount and queryForFirstPendingUploads.
     */
    public synchronized int markPendingUploadInProgress(int cId, boolean inProgress) {
        int update = 0;
        UpdateBuilder<PendingUploads, Integer> pDB;
        try {
            pDB = this.getHelper().getPendingUploadsDao().updateBuilder();
            pDB.where().eq("cId", cId);
            pDB.updateColumnValue("inProgress", inProgress);
            update = pDB.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * Counts only uploads not marked in progress, so uploads that are running are not counted as
     * waiting.
     */
    public long getPendingUploadsCount() {
        long count = 0;
        try {
            QueryBuilder<PendingUploads, Integer> qb = this.getHelper().getPendingUploadsDao().queryBuilder();
            qb.where().eq("inProgress", false);
            qb.setCountOf(true);
            count = this.getHelper().getPendingUploadsDao().countOf(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns one upload not marked in progress, in no set order, or null; marking it in progress
     * is a separate call.
     */
    public PendingUploads queryForFirstPendingUploads() {
        PendingUploads uploads = null;
        try {
            QueryBuilder<PendingUploads, Integer> qb = this.getHelper().getPendingUploadsDao().queryBuilder();
            qb.where().eq("inProgress", false);
            uploads = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return uploads;
    }

    /**
     * True when at least one queued upload has this cId, false otherwise or on failure.
     */
    public boolean existsInPendingUploads(int cId) {
        boolean exists = false;
        try {
            List<PendingUploads> pList = this.getHelper().getPendingUploadsDao().queryBuilder().where().eq("cId", cId).query();
            if (pList != null && !pList.isEmpty()) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Finds the message by server messageid and rewrites its content, saving the whole row.
     */
    public void updateMessageTableContent(int messageId, String newContent) {
        try {
            MessageTable mt = getMessageFromId(messageId);
            mt.content = newContent;
            this.getHelper().getMessagesDao().update(mt);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * A null category is ignored; otherwise it is inserted or updated by its id.
     */
    public void addAttributesCategory(AttributesCategories categories) {
        if (categories != null) {
            try {
                this.getHelper().getAttributesCategoriesDao().createOrUpdate(categories);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns each category with a score above -1 that has at least one active attribute, and,
     * when all is false, at least one flagged as an interest. The join can yield a category once
     * per matching attribute, which distinct folds back to one, highest score first. Returns null
     * on failure.
     */
    public List<AttributesCategories> getCategories(boolean all) {
        List<AttributesCategories> list = null;
        QueryBuilder<AttributesCategories, Integer> cat;
        QueryBuilder<Attributes, String> attr;
        try {
            cat = this.getHelper().getAttributesCategoriesDao().queryBuilder().distinct().orderByRaw("score desc");
            attr = this.getHelper().getAttributesDao().queryBuilder();
            Where<Attributes, String> attrWhere = attr.where();
            attrWhere.eq("active", true);
            cat.where().gt("score", -1);
            if (!all) {
                attrWhere.and().eq("showasinterest", true);
            }
            list = cat.join(attr).query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Looks a category up by its id; the parameter holds a category id despite its name.
     */
    public AttributesCategories getCategoryFromId(int attributeid) {
        AttributesCategories categories = null;
        try {
            categories = this.getHelper().getAttributesCategoriesDao().queryForId(attributeid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * Overwrites the name, translation and score of a stored category. Returns 1 when updated, or
     * 0 when it is not stored or the update fails.
     */
    public int updateAttributesCategory(int categoryid, String category, String translation, int score) {
        int updatedRows = 0;
        try {
            AttributesCategories cat = this.getCategoryFromId(categoryid);
            if (cat != null) {
                cat.category = category;
                cat.translation = translation;
                cat.score = score;
                updatedRows = this.getHelper().getAttributesCategoriesDao().update(cat);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updatedRows;
    }

    /**
     * Loads the attribute by id and saves it with the new score; nothing happens when it is not
     * stored.
     */
    public void updateAttributeScore(String attributeid, int score) {
        try {
            Attributes at = this.getAttributeFromId(attributeid);
            if (at != null) {
                at.score = score;
                this.getHelper().getAttributesDao().update(at);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets active to false, which hides the attribute from getAttributeListWithLimit and from the
     * category join in getCategories.
     */
    public void updateAttributeMakeInactive(String attributeid) {
        try {
            Attributes at = this.getAttributeFromId(attributeid);
            if (at != null) {
                at.active = false;
                this.getHelper().getAttributesDao().update(at);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns attributes that are inactive or not flagged as interests; null on failure.
     */
    public List<Attributes> getInactiveAttributes() {
        List<Attributes> list = null;
        QueryBuilder<Attributes, String> attr;
        try {
            attr = this.getHelper().getAttributesDao().queryBuilder();
            attr.where().eq("active", false).or().eq("showasinterest", false);
            list = attr.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Deletes every notification of this type about this contact and then posts
     * NotificationsUpdated; no event is posted when the delete throws.
     */
    public void deleteNotification(GHUtils.NOTIFICATION_TYPE type, ContactTable contact) {
        try {
            DeleteBuilder<NotificationTable, Integer> deleteNotificationTable = this.getHelper().getNotificationTableDao().deleteBuilder();
            deleteNotificationTable.where().eq("userId", contact.userId).and().eq("type", type);
            this.getHelper().getNotificationTableDao().delete(deleteNotificationTable.prepare());
            NotificationsUpdated event2 = new NotificationsUpdated();
            EventBus.getDefault().post(event2);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every notification of this type and posts NotificationsUpdated.
     */
    public void deleteNotification(GHUtils.NOTIFICATION_TYPE type) {
        try {
            DeleteBuilder<NotificationTable, Integer> deleteNotificationTable = this.getHelper().getNotificationTableDao().deleteBuilder();
            deleteNotificationTable.where().eq("type", type);
            this.getHelper().getNotificationTableDao().delete(deleteNotificationTable.prepare());
            NotificationsUpdated event2 = new NotificationsUpdated();
            EventBus.getDefault().post(event2);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the notification only when its id is not present, then posts NewNotification and
     * NotificationCounter, including when the row already existed.
     */
    public void addNotification(NotificationTable table) {
        try {
            this.getHelper().getNotificationTableDao().createIfNotExists(table);
            NewNotification event = new NewNotification();
            EventBus.getDefault().post(event);
            NotificationCounter event1 = new NotificationCounter();
            EventBus.getDefault().post(event1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one notification by id and, unlike the other delete methods, posts no event, so the
     * caller must refresh the counters itself.
     */
    public void deleteNotification(int id) {
        try {
            this.getHelper().getNotificationTableDao().deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the notification with this id, or null when it is missing or the query fails.
     */
    public NotificationTable getNotificationfromId(int id) {
        try {
            return this.getHelper().getNotificationTableDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks one notification read, then posts NotificationCounter and NotificationsUpdated.
     */
    public void updateNotificationRead(int id) {
        PreparedUpdate<NotificationTable> notificationTablePreparedUpdate;
        UpdateBuilder<NotificationTable, Integer> cub;
        try {
            cub = this.getHelper().getNotificationTableDao().updateBuilder();
            Where<NotificationTable, Integer> where = cub.where();
            where.eq("notificationId", id);
            cub.updateColumnValue("read", true);
            cub.setWhere(where);
            notificationTablePreparedUpdate = cub.prepare();
            this.getHelper().getNotificationTableDao().update(notificationTablePreparedUpdate);
            NotificationCounter event1 = new NotificationCounter();
            EventBus.getDefault().post(event1);
            NotificationsUpdated event2 = new NotificationsUpdated();
            EventBus.getDefault().post(event2);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every unread notification read, then posts the same two events as the single-id
     * version.
     */
    public void updateNotificationRead() {
        PreparedUpdate<NotificationTable> notificationTablePreparedUpdate;
        UpdateBuilder<NotificationTable, Integer> cub;
        try {
            cub = this.getHelper().getNotificationTableDao().updateBuilder();
            Where<NotificationTable, Integer> where = cub.where();
            where.eq("read", false);
            cub.updateColumnValue("read", true);
            cub.setWhere(where);
            notificationTablePreparedUpdate = cub.prepare();
            this.getHelper().getNotificationTableDao().update(notificationTablePreparedUpdate);
            NotificationCounter event1 = new NotificationCounter();
            EventBus.getDefault().post(event1);
            NotificationsUpdated event2 = new NotificationsUpdated();
            EventBus.getDefault().post(event2);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the notification the current time and sets it unread again, which puts it first in the
     * queries ordered by createdAt descending. Only NotificationCounter is posted.
     */
    public void reinitializeNotification(int id) {
        PreparedUpdate<NotificationTable> notificationTablePreparedUpdate;
        UpdateBuilder<NotificationTable, Integer> cub;
        try {
            cub = this.getHelper().getNotificationTableDao().updateBuilder();
            Where<NotificationTable, Integer> where = cub.where();
            where.eq("notificationId", id);
            cub.updateColumnValue("createdAt", new Date());
            cub.updateColumnValue("read", false);
            cub.setWhere(where);
            notificationTablePreparedUpdate = cub.prepare();
            this.getHelper().getNotificationTableDao().update(notificationTablePreparedUpdate);
            NotificationCounter event1 = new NotificationCounter();
            EventBus.getDefault().post(event1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the vote flag and count exactly as given; the count is not computed here.
     */
    public void updateHaloForLike(int haloId, boolean voteUp, int voteCount) {
        PreparedUpdate<HaloTable> haloTablePreparedUpdate;
        UpdateBuilder<HaloTable, Integer> cub;
        try {
            cub = this.getHelper().getHaloDao().updateBuilder();
            Where<HaloTable, Integer> where = cub.where();
            where.eq("haloId", haloId);
            cub.updateColumnValue("voteUp", voteUp);
            cub.updateColumnValue("voteCount", voteCount);
            cub.setWhere(where);
            haloTablePreparedUpdate = cub.prepare();
            this.getHelper().getHaloDao().update(haloTablePreparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites only the vote count of the halo, leaving the user's own vote flag alone.
     */
    public void updateHaloVoteCount(int haloId, int voteCount) {
        PreparedUpdate<HaloTable> haloTablePreparedUpdate;
        UpdateBuilder<HaloTable, Integer> cub;
        try {
            cub = this.getHelper().getHaloDao().updateBuilder();
            Where<HaloTable, Integer> where = cub.where();
            where.eq("haloId", haloId);
            cub.updateColumnValue("voteCount", voteCount);
            cub.setWhere(where);
            haloTablePreparedUpdate = cub.prepare();
            this.getHelper().getHaloDao().update(haloTablePreparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole parameter string of queued requests of this type whose parameters contain
     * reqParams, and returns how many changed. The type condition is added after
     * updateColumnValue, which is fine because nothing runs until prepare.
     */
    public int modifyPendingRequest(String reqParams, String newParam, GHUtils.PENDING_REQUEST_TYPE type) {
        int update = 0;
        PreparedUpdate<PendingRequest> pRPU;
        UpdateBuilder<PendingRequest, Integer> pRUB;
        try {
            pRUB = this.getHelper().getPendingRequestDao().updateBuilder();
            Where<PendingRequest, Integer> where = pRUB.where();
            where.like("requestParams", "%" + reqParams + "%");
            pRUB.updateColumnValue("requestParams", newParam);
            where.and();
            where.eq("type", type);
            pRPU = pRUB.prepare();
            update = this.getHelper().getPendingRequestDao().update(pRPU);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * Returns the first queued request of this type whose parameters contain reqParams, or null.
     */
    public PendingRequest getPendingRequest(String reqParams, GHUtils.PENDING_REQUEST_TYPE type) {
        PendingRequest pendingRequest = null;
        try {
            QueryBuilder<PendingRequest, Integer> qb = this.getHelper().getPendingRequestDao().queryBuilder();
            Where<PendingRequest, Integer> where = qb.where();
            where.like("requestParams", "%" + reqParams + "%");
            where.and();
            where.eq("type", type);
            pendingRequest = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return pendingRequest;
    }

    /**
     * Returns unread notifications whose type is one of those given, newest first. The first type
     * is added before the loop and again inside it, which only repeats an OR condition. An empty
     * list of types returns null.
     */
    public List<NotificationTable> getUnrenaNotificationOfType(List<GHUtils.NOTIFICATION_TYPE> notificationTypes) {
        try {
            if (notificationTypes.size() != 0) {
                QueryBuilder<NotificationTable, Integer> nb = this.getHelper().getNotificationTableDao().queryBuilder();
                Where<NotificationTable, Integer> where = nb.where().eq("type", notificationTypes.get(0));
                for (int i = 0; i < notificationTypes.size(); i++) {
                    where.or().eq("type", notificationTypes.get(i));
                }
                where.and().eq("read", false);
                nb.orderBy("createdAt", false);
                return nb.query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the newest unread halo carrying any of the given interests: a subquery selects the cId
     * of halo attribute rows with those attribute ids. Only the haloId column is selected, so the
     * other fields of the returned row are left at their defaults.
     */
    public HaloTable getLatestUnreadHaloWithSimilarInterests(List<Attributes> interests) {
        QueryBuilder<HaloTable, Integer> hb;
        QueryBuilder<HaloAttributes, Integer> hab;
        try {
            hb = this.getHelper().getHaloDao().queryBuilder().distinct().selectColumns("haloId");
            hab = this.getHelper().getHaloAttributesDao().queryBuilder().selectColumns("cId");
            List<Integer> attributeIds = new ArrayList<>();
            for (int i = 0; i < interests.size(); i++) {
                attributeIds.add(interests.get(i).attributeid);
            }
            hab.where().in("attributeid", attributeIds);
            hb.where().eq("read", false).and().in("cId", hab);
            hb.orderBy("createdAt", false);
            return hb.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns all unread halos newest first, with no filter on blocked contacts; null on failure.
     */
    public List<HaloTable> getUnreadHalos() {
        List<HaloTable> list = null;
        try {
            QueryBuilder<HaloTable, Integer> qb = this.getHelper().getHaloDao().queryBuilder();
            qb.where().eq("read", false);
            qb.orderBy("createdAt", false);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns all unread messages newest first, whoever they are addressed to; null on failure.
     */
    public List<MessageTable> getUnreadMessages() {
        List<MessageTable> list = null;
        try {
            QueryBuilder<MessageTable, Integer> qb = this.getHelper().getMessagesDao().queryBuilder();
            qb.where().eq("read", false);
            qb.orderBy("createdAt", false);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Deletes notifications of this type whose requestParams contains the text, then posts
     * NotificationsUpdated. addFriendRequest uses this with the request id as text.
     */
    public void deleteNotification(GHUtils.NOTIFICATION_TYPE type, String requestParams) {
        try {
            DeleteBuilder<NotificationTable, Integer> deleteNotificationTable = this.getHelper().getNotificationTableDao().deleteBuilder();
            deleteNotificationTable.where().like("requestParams", "%" + requestParams + "%").and().eq("type", type);
            this.getHelper().getNotificationTableDao().delete(deleteNotificationTable.prepare());
            NotificationsUpdated event2 = new NotificationsUpdated();
            EventBus.getDefault().post(event2);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the newest unread notification whose type is in the list, or null for a null or
     * empty list, no match or a failed query.
     */
    public NotificationTable getLatestNotification(List<GHUtils.NOTIFICATION_TYPE> notificationTypes) {
        QueryBuilder<NotificationTable, Integer> nb;
        try {
            if (notificationTypes == null || notificationTypes.size() == 0) {
                return null;
            }

            nb = this.getHelper().getNotificationTableDao().queryBuilder();
            Where<NotificationTable, Integer> where = nb.where();
            where.eq("read", false);
            where.and().in("type", notificationTypes);
            nb.orderBy("createdAt", false);
            return nb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With a null language nothing is written and 0 is returned. With a null translation only the
     * language changes, leaving translation and useTranslation as they were; setHaloLanguage
     * relies on this. Returns the number of rows changed.
     */
    public int setHaloTranslation(int haloId, String language, String translation, boolean useTranslation) {
        int update = 0;
        PreparedUpdate<HaloTable> haloTablePreparedUpdate;
        UpdateBuilder<HaloTable, Integer> haloTableIntegerUpdateBuilder;
        if (language != null)
            try {
                haloTableIntegerUpdateBuilder = this.getHelper().getHaloDao().updateBuilder();
                // The translation is passed as a bound argument whose value is set after prepare,
                // so its text goes to SQLite as a parameter rather than inside the SQL statement.
                SelectArg translationSelectArg = new SelectArg();
                haloTableIntegerUpdateBuilder.where().eq("haloId", haloId);
                haloTableIntegerUpdateBuilder.updateColumnValue("language", language);
                if (translation != null) {
                    haloTableIntegerUpdateBuilder.updateColumnValue("translation", translationSelectArg);
                    haloTableIntegerUpdateBuilder.updateColumnValue("useTranslation", useTranslation);
                }
                haloTablePreparedUpdate = haloTableIntegerUpdateBuilder.prepare();
                translationSelectArg.setValue(translation);
                update = this.getHelper().getHaloDao().update(haloTablePreparedUpdate);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        return update;
    }

    /**
     * Changes only the language, through setHaloTranslation with no translation.
     */
    public int setHaloLanguage(int haloId, String language) {
        return setHaloTranslation(haloId, language, null, false);
    }

    /**
     * Switches between the original text and the stored translation of a halo, by server haloId.
     */
    public int setHaloUseTranslation(int haloId, boolean useTranslation) {
        int update = 0;
        PreparedUpdate<HaloTable> haloTablePreparedUpdate;
        UpdateBuilder<HaloTable, Integer> haloTableIntegerUpdateBuilder;
        try {
            haloTableIntegerUpdateBuilder = this.getHelper().getHaloDao().updateBuilder();
            haloTableIntegerUpdateBuilder.where().eq("haloId", haloId);
            haloTableIntegerUpdateBuilder.updateColumnValue("useTranslation", useTranslation);
            haloTablePreparedUpdate = haloTableIntegerUpdateBuilder.prepare();
            update = this.getHelper().getHaloDao().update(haloTablePreparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * Stores the language detected for the other side of the conversation with this local cId;
     * addMessage copies this value when it reattaches a known message.
     */
    public int setConversationSenderLanguage(int cId, String senderLanguage) {
        int update = 0;
        PreparedUpdate<ConversationTable> conversationTablePreparedUpdate;
        UpdateBuilder<ConversationTable, Integer> conversationTableIntegerUpdateBuilder;
        try {
            conversationTableIntegerUpdateBuilder = this.getHelper().getConversationDao().updateBuilder();
            conversationTableIntegerUpdateBuilder.where().eq("cId", cId);
            conversationTableIntegerUpdateBuilder.updateColumnValue("senderLanguage", senderLanguage);
            conversationTablePreparedUpdate = conversationTableIntegerUpdateBuilder.prepare();
            update = this.getHelper().getConversationDao().update(conversationTablePreparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * Turns the use of translations on or off for the conversation with this local cId.
     */
    public int setConversationUseTranslation(int cId, boolean useTranslation) {
        int update = 0;
        PreparedUpdate<ConversationTable> conversationTablePreparedUpdate;
        UpdateBuilder<ConversationTable, Integer> conversationTableIntegerUpdateBuilder;
        try {
            conversationTableIntegerUpdateBuilder = this.getHelper().getConversationDao().updateBuilder();
            conversationTableIntegerUpdateBuilder.where().eq("cId", cId);
            conversationTableIntegerUpdateBuilder.updateColumnValue("useTranslation", useTranslation);
            conversationTablePreparedUpdate = conversationTableIntegerUpdateBuilder.prepare();
            update = this.getHelper().getConversationDao().update(conversationTablePreparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * Stores a translation on the message with this server messageid; addMessage keeps it when the
     * message is stored again.
     */
    public int setMessageTranslation(int messageid, String translation) {
        int update = 0;
        PreparedUpdate<MessageTable> messageTablePreparedUpdate;
        UpdateBuilder<MessageTable, Integer> messageTableIntegerUpdateBuilder;
        try {
            messageTableIntegerUpdateBuilder = this.getHelper().getMessagesDao().updateBuilder();
            messageTableIntegerUpdateBuilder.where().eq("messageid", messageid);
            messageTableIntegerUpdateBuilder.updateColumnValue("translation", translation);
            messageTablePreparedUpdate = messageTableIntegerUpdateBuilder.prepare();
            update = this.getHelper().getMessagesDao().update(messageTablePreparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return update;
    }


    /**
     * Returns up to count of the newest messages of type 'T' that the current user received in
     * this conversation, newest first, or null when the query fails.
     */
    public List<MessageTable> getLastReceivedMessages(int cId, long count) {
        List<MessageTable> lastReceivedMessages = null;

        try {
            QueryBuilder<MessageTable, Integer> qb = this.getHelper().getMessagesDao().queryBuilder();
            qb.where().eq("conversationid", cId).and().eq("toUserId", BrasaRio.getInstance().getCurrentUser().getUserId()).and().eq("messageType", 'T');
            qb.orderBy("createdAt", false);

            qb.limit(count);

            lastReceivedMessages = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lastReceivedMessages;

    }
}
