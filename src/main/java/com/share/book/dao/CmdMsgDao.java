/*
 * Maps CmdMsg to the CMD_MSG table for greenDAO. createTable and dropTable manage the schema, and
 * bindValues writes an entity into a prepared statement. readEntity and readKey rebuild an entity
 * from a cursor, and updateKeyAfterInsert copies the new row id back. All of these share one
 * column order, the ordinal in Properties, so column n sits at bind index n+1 and at cursor
 * position offset+n. DaoMaster creates the table, and each DaoSession builds its own instance of
 * this DAO.
 */
package com.share.book.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CMD_MSG".
 */
public class CmdMsgDao extends AbstractDao<CmdMsg, Long> {

    public static final String TABLENAME = "CMD_MSG";

    /**
     * Properties of entity CmdMsg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key column is named _id and flagged as primary key; the others are plain text
         * columns, each ordinal matching its place in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "pid", true, "_id");
        public final static Property orderId = new Property(1, String.class, "orderId", false, "ORDER_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property CreateTime = new Property(4, String.class, "createTime", false, "CREATE_TIME");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        public final static Property Image = new Property(6, String.class, "image", false, "IMAGE");
    }


    public CmdMsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table; with false,
        // SQLite fails if the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CMD_MSG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: pid
                "\"ORDER_ID\" TEXT," + // 1: orderId
                "\"TITLE\" TEXT," + // 2: title
                "\"CONTENT\" TEXT," + // 3: content
                "\"CREATE_TIME\" TEXT," + // 4: createTime
                "\"TYPE\" TEXT," + // 5: type
                "\"IMAGE\" TEXT);"); // 6: image
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CMD_MSG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CmdMsg entity) {
        // Statements are reused between inserts, so old bindings are cleared first. A null field
        // is then left unbound and stored as NULL, instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long pid = entity.getPid();
        if (pid != null) {
            // Bind indexes are 1-based: pid at ordinal 0 binds to index 1, and image at ordinal 6
            // binds to index 7.
            stmt.bindLong(1, pid);
        }

        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(2, orderId);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }

        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(5, createTime);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(7, image);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CmdMsg entity) {
        // The platform statement is wrapped so that both overloads share the one binding routine
        // above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, 0 for a plain query; the
        // key is the first of those columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CmdMsg readEntity(Cursor cursor, int offset) {
        // Each column is checked for NULL first, so a NULL comes back as null rather than whatever
        // the typed getter returns for it.
        CmdMsg entity = new CmdMsg( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // pid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // orderId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // createTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // image
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CmdMsg entity, int offset) {
        // Fills an existing object in place, using the same column order as the constructor call
        // above.
        entity.setPid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrderId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreateTime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImage(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(CmdMsg entity, long rowId) {
        // The _id column is INTEGER PRIMARY KEY, so the SQLite row id is the key itself and
        // becomes the entity's pid.
        entity.setPid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CmdMsg entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getPid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CmdMsg entity) {
        // Unlike getKey, this does not accept a null entity. A null pid means the row has not been
        // inserted yet.
        return entity.getPid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update calls write this entity back by its key.
        return true;
    }

}
