/*
 * Gives one session access to the CmdMsg DAO, built from the config map that DaoMaster registered.
 */
package com.share.book.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig cmdMsgDaoConfig;

    private final CmdMsgDao cmdMsgDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The master's config is cloned so this session gets its own identity scope; sharing it
        // would let sessions see each other's cached entities.
        cmdMsgDaoConfig = daoConfigMap.get(CmdMsgDao.class).clone();
        cmdMsgDaoConfig.initIdentityScope(type);

        cmdMsgDao = new CmdMsgDao(cmdMsgDaoConfig, this);

        // Registering the DAO under the entity class lets the session's generic insert, load and
        // delete calls find it.
        registerDao(CmdMsg.class, cmdMsgDao);
    }

    public CmdMsgDao getCmdMsgDao() {
        return cmdMsgDao;
    }

}
