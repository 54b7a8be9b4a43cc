/*
 * Tracks one global transaction branch, identified by an Xid, on a zclient Session. Its status
 * moves between NOT_ASSOCIATED, ASSOCIATED, SUSPENDED, PREPARED, COMMITED and ROLLBACKED. Most
 * lifecycle methods forward to the matching global-transaction call on the zclient session, map
 * its client exceptions to XAException codes, and update the flag and status only after that call
 * returns. While the branch is associated, a jimpl Session is bound to it and receives this object
 * as an event handler, so closing that session ends the branch. Messages received under the branch
 * collect in its unacknowledged queue: commit drops them and rollback hands them back to the
 * session.
 */
package progress.message.jimpl.xa;

import java.util.EventObject;
import java.util.LinkedList;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.EventHandler;
import progress.message.jimpl.SessionCloseEvent;
import progress.message.jimpl.UnacknowledgedMessagesQueue;
import progress.message.util.DebugState;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.Session;

/**
 * A transaction branch handled by the XAResource class.
 */
class TxnBranch extends DebugObject implements EventHandler
{
    /** Transaction branch is not associated with a session **/
    public static final int NOT_ASSOCIATED  = 0; 
    /** Transaction branch is active **/
    public static final int ASSOCIATED      = 1; 
    /** Transaction branch is suspended **/
    public static final int SUSPENDED       = 2; 
    /** Transaction branch has been prepared **/
    public static final int PREPARED        = 3; 
    /** Transaction branch has been committed **/
    public static final int COMMITED        = 4; 
    /** Transaction branch has been rolled back **/
    public static final int ROLLBACKED      = 5; 

    /**
     * A null value makes checkXid raise XAER_NOTA in start, end, suspend, prepare, commit and
     * rollback.
     */
    private XidImpl m_xid;

    /**
     * Holds one of the six constants. The lifecycle methods set it only after their broker call
     * succeeds, except recover, which sets PREPARED directly.
     */
    private int m_status;

    /**
     * The last XAResource flag applied: TMNOFLAGS after start, then TMRESUME, TMJOIN, TMSUCCESS,
     * TMSUSPEND or TMFAIL.
     */
    private int m_flags;
    
    /**
     * Carries every broker transaction call. close nulls it, after which methods that call
     * checkSessionNotNull fail with XAER_RMERR.
     */
    private Session m_zSession = null;
    /**
     * Fetched from m_xaRes by associateToSession, and replaced there when it is closing.
     */
    private progress.message.jimpl.Session m_jSession = null;
    /**
     * Created per branch and handed to the session on association, so messages received under this
     * branch collect here until commit or rollback.
     */
    private UnacknowledgedMessagesQueue m_unackQueue = null;

    /**
     * The owning resource. It supplies the jimpl session and ends the branch on session close.
     * close nulls it.
     */
    private XAResource m_xaRes = null;
    
    //keep track of the transaction status: just check if it is rollbackonly
    private boolean m_rollbackOnly = false;
    
    /**
     * A new branch starts NOT_ASSOCIATED. No broker call is made until start, resume or join.
     */
    TxnBranch(XidImpl xid, int flag, Session zSession,XAResource xaResource)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "TxnBranch" : null);
        m_xid = xid;
        m_flags = flag;
        m_zSession = zSession;
        m_xaRes = xaResource;
        m_unackQueue = new UnacknowledgedMessagesQueue();
        m_status = NOT_ASSOCIATED;
    }
    
    void setFlag(int flag)
    {
        m_flags = flag;
    }
    
    int getFlag()
    {
        return m_flags;
    }

    int getStatus()
    {
        return m_status;
    }

    Session getZsession()
    {
        return m_zSession;
    }
    
    UnacknowledgedMessagesQueue getUnacknowledgedMessagesQueue()
    {
        return m_unackQueue;
    }
    
    public void handleEvent(EventObject evt)
    {
        // Event types other than SessionCloseEvent are ignored.
        if (evt instanceof SessionCloseEvent)
            handleSessionCloseEvent();
    }
    
    /**
     * ends the branch when its associated session is closed
     */
    private void handleSessionCloseEvent()
    {
        // Only an ASSOCIATED branch is ended. The end goes through m_xaRes with TMSUCCESS, and a
        // failure is swallowed, being printed only under DEBUG, because handleEvent declares no
        // checked exception.
        if (m_status == ASSOCIATED)
        {
            try
            {
                m_xaRes.end(m_xid, XAResource.TMSUCCESS);
            } catch (XAException e)
            {
                if (DEBUG)
                    e.printStackTrace();
            }
        }
    }

    void start() throws XAException, EXADuplicateXidException
    {
        if (DEBUG)
            XAResource.printXid(m_xid, "sonic");
        checkSessionAndXid();
        try
        {
            // An unusable connection maps to XAER_RMFAIL and an existing transaction to
            // XAER_PROTO. A duplicate Xid is rethrown as is for the caller. Flow-control,
            // transaction and general failures become XAER_RMERR.
            m_zSession.beginGlobalTransaction(m_xid);
        } catch (EUnusableConnection e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (EAlreadyInTransaction e)
        {
            throw new XAException(XAException.XAER_PROTO);
        } catch (EXADuplicateXidException e)
        {
            throw e;
        } catch (ETransactionFailure e)
        {
            throw new XAException(XAException.XAER_RMERR);
        } catch (EFlowControlException fcE) {
        	throw XAExceptionUtil.createXAException(XAException.XAER_RMERR, fcE);
        } catch (EGeneralException e)
        {
            throw new XAException(XAException.XAER_RMERR);
        }
        // Association happens only after the broker accepts the begin, so a failed start leaves
        // the session unbound and the status NOT_ASSOCIATED.
        associateToSession();
        setFlag(XAResource.TMNOFLAGS);
        m_status = ASSOCIATED;
    }
    
    void resume() throws XAException, EXAThereIsNoXidException
    {
        // Unlike start, there is no session or Xid check here. A missing Xid at the broker is
        // rethrown unchanged.
        try
        {
            m_zSession.resumeGlobalTransaction(m_xid);
        } catch (EUnusableConnection e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (EXAThereIsNoXidException e)
        {
            throw e;
        } catch (ETransactionFailure e)
        {
            throw new XAException(XAException.XAER_RMERR);
        } catch (EGeneralException e)
        {
            throw new XAException(XAException.XAER_RMERR);
        }
        associateToSession();
        setFlag(XAResource.TMRESUME);
        m_status = ASSOCIATED;
    }

    void join() throws XAException, EXAThereIsNoXidException
    {
        try
        {
            // Same pattern as resume, but it joins an existing branch and records TMJOIN.
            m_zSession.joinGlobalTransaction(m_xid);
        } catch (EUnusableConnection e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (EXAThereIsNoXidException e)
        {
            throw e;
        } catch (ETransactionFailure e)
        {
            throw new XAException(XAException.XAER_RMERR);
        } catch (EGeneralException e)
        {
            throw new XAException(XAException.XAER_RMERR);
        }
        associateToSession();
        setFlag(XAResource.TMJOIN);
        m_status = ASSOCIATED;
    }

    void end() throws XAException, EXAThereIsNoXidException
    {
        checkSessionAndXid();
        checkSession();
        
        // The last asynchronously received message is acknowledged only while associated, so that
        // it is counted in this branch. A suspended branch was already acknowledged by suspend.
        if (m_status == ASSOCIATED) {
        	try {
				m_jSession.acknowledgeLastAsyncMsg();
			} catch (JMSException e) {
				 throw new XAException("error when acknowledge last asyncronus received message." );
			}
        }
        // Batched sends are flushed before endGlobalTransaction so that they belong to this
        // branch.
        sendJSessionBatchedMsgs();
        try
        {
            m_zSession.endGlobalTransaction(m_xid);
        } catch (EParameterIsNull e)
        {
            throw new XAException(XAException.XAER_NOTA);
        } catch (EUnusableConnection e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (ENetworkFailure e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (EXAThereIsNoXidException e)
        {
            throw e;
        } catch (ETransactionFailure e)
        {
            throw new XAException(XAException.XAER_RMERR);
        }

        // Ending a suspended branch finds the session already dissociated by suspend, hence the
        // status check.
        dissociateToSessionCheckingAssociated();
        setFlag(XAResource.TMSUCCESS);
        m_status = NOT_ASSOCIATED;
    }
    
    void suspend() throws XAException, EXAThereIsNoXidException
    {
        checkSessionAndXid();
        
        try
        {
        	// Unlike end, suspend requires a bound session and acknowledges without checking the
        	// status. A JMSException from either step becomes an XAException carrying only a
        	// message.
        	checkSession();
        	m_jSession.acknowledgeLastAsyncMsg();
        	sendJSessionBatchedMsgs();
            m_zSession.suspendGlobalTransaction(m_xid);
        } catch (EParameterIsNull e)
        {
            throw new XAException(XAException.XAER_NOTA);
        } catch (EUnusableConnection e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (ENetworkFailure e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (EXAThereIsNoXidException e)
        {
            throw e;
        } catch (ETransactionFailure e)
        {
            throw new XAException(XAException.XAER_RMERR);
        } catch (JMSException e) {
			 throw new XAException("error when acknowledge last asyncronus received message." );
		}

        // Dissociated even though the branch stays open at the broker, so that a later resume can
        // bind a session again.
        dissociateToSession();
        setFlag(XAResource.TMSUSPEND);
        m_status = SUSPENDED;
    }
    private void checkSession() throws XAException {
    	if (m_jSession == null)
    		throw new XAException("Session not exist");
	}

	/**
	 * rollback runs before m_rollbackOnly is set, because rollback returns immediately once that
	 * flag is true. After fail, later rollback calls do nothing.
	 */
	void fail() throws XAException, EXAThereIsNoXidException
    {
        dissociateToSessionCheckingAssociated();
        setFlag(XAResource.TMFAIL);
        m_status = NOT_ASSOCIATED;
        rollback();
        m_rollbackOnly = true;
    }

    private void dissociateToSessionCheckingAssociated()
    {
        if (m_status == ASSOCIATED)
            dissociateToSession();
    }
    
    boolean isRollbackOnly()
    {
        return m_rollbackOnly;
    }

    void prepare() throws XAException, EXAThereIsNoXidException
    {
        // A rolled-back branch reports XA_RBROLLBACK, and a still-associated branch is refused
        // because end has not been called. Every other status goes to the broker, which reports an
        // already-prepared branch as ETransactionAlreadyPrepared, mapped to XAER_PROTO.
        if (m_status == ROLLBACKED)
        {
            throw new XAException(XAException.XA_RBROLLBACK);
        }

        if (m_status == ASSOCIATED)
        {
            throw new XAException("XAResource.prepare is invoked before XAResource.end is invoked.");
        }
        
        checkSessionAndXid();

        try
        {
            m_zSession.prepareWork(m_xid);
        } catch (EXAThereIsNoXidException e)
        {
            throw e;
        } catch (ENotInTransaction e)
        {
            throw new XAException(XAException.XAER_PROTO);
        } catch (ETransactionAlreadyPrepared e)
        {
            throw new XAException(XAException.XAER_PROTO);
        } catch (ETransactionRollbackByBroker e)
        {
            throw new XAException(XAException.XA_RBROLLBACK);
        } catch (EUnusableConnection e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (ETransactionFailure e)
        {
            throw new XAException(XAException.XAER_RMERR);
        } catch (ENetworkFailure e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (ESecurityPolicyViolation e)
        {
            throw new XAException(XAException.XAER_PROTO);
        } catch (EGeneralException e)
        {
            throw new XAException(XAException.XAER_RMERR);
        }
        m_status = PREPARED;
    }

    private void checkSessionAndXid() throws XAException
    {
        checkSessionNotNull();
        checkXid();
    }

    void commit(boolean onePhase) throws XAException, EXAThereIsNoXidException
    {
        checkXid();

        // For example, commit(false) on NOT_ASSOCIATED throws because nothing was prepared, and
        // commit(true) on PREPARED throws. A second commit after COMMITED returns silently.
        switch (m_status)
        {
            case (NOT_ASSOCIATED):
            case (SUSPENDED):
                if (onePhase == false)
                {
                    throw new XAException("Should not do two phase commit before prepare.");
                }
                break;
            case (ASSOCIATED):
                throw new XAException("XAResource.commit should not be invoked after start method consecutively.");
            case (PREPARED):
                if (onePhase)
                {
                    throw new XAException("Should not do one phase commit after prepare.");
                }
                break;
            case (COMMITED):
                return;
            case (ROLLBACKED):
                throw new XAException("transaction(" + m_xid + ") was already rolled back.");
        }

        checkSessionNotNull();

        try
        {

            // onePhase only decides which statuses are accepted above; it is not passed to
            // commitWork.
            m_zSession.commitWork(false, m_xid);
        } catch (EXAThereIsNoXidException e)
        {
            throw e;
        } catch (ENotInTransaction e)
        {
            throw new XAException(XAException.XAER_PROTO);
        } catch (EUnusableConnection e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (EUnknownTransaction e)
        {
            throw new XAException(XAException.XAER_PROTO);
        } catch (ETransactionRollbackByBroker e)
        {
            throw new XAException(XAException.XA_RBROLLBACK);
        } catch (ETransactionFailure e)
        {
            throw new XAException(XAException.XAER_RMERR);
        } catch (ENetworkFailure e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (ESecurityPolicyViolation e)
        {
            throw new XAException(XAException.XAER_PROTO);
        } catch (EGeneralException e)
        {
            throw new XAException(XAException.XAER_RMERR);
        }

        // Pending unacknowledged messages are dropped only once the broker commit succeeds, so a
        // later rollback can still restore them.
        m_unackQueue.removeAllMessages();
        m_status = COMMITED;
    }

    void rollback() throws XAException, EXAThereIsNoXidException
    {
        // A branch marked by fail has already been rolled back.
        if (isRollbackOnly())
            return;
        
        checkXid();

        switch (m_status)
        {
            // A committed branch cannot be rolled back, and a repeated rollback returns without
            // work.
            case (COMMITED):
                throw new XAException("transaction(" + m_xid + ") has been commited");
            case (ROLLBACKED):
                return;
        }

        checkSessionNotNull();

        // move all unack_msg to session's received msg queue
        LinkedList ccMsgs = new LinkedList();
        LinkedList nonCCMsgs = new LinkedList();

        // Empties the branch queue into two lists, which the session takes back separately.
        m_unackQueue.removeAllMessages(ccMsgs, nonCCMsgs);

        // if Session.close(), session closed itself, don't recover message here
        if ((m_jSession != null) && !m_jSession.isClosing())
        {
            m_jSession.recoverReceivedMessageQueue(ccMsgs, nonCCMsgs);

            // empty the batched messages
            try
            {
                // Drops batched messages that were not yet sent. If this fails, XAER_RMERR is
                // thrown before the broker rollback, and the status is left unchanged.
                m_jSession.rollbackBatch();
            } catch (JMSException e)
            {
                throw new XAException(XAException.XAER_RMERR);
            }
        }

        try
        {
            m_zSession.rollbackWork(false, m_xid);
        } catch (EXAThereIsNoXidException e)
        {
            throw e;
        } catch (EUnusableConnection e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (EUnknownTransaction e)
        {
            throw new XAException(XAException.XAER_PROTO);
        } catch (ETransactionFailure e)
        {
            throw new XAException(XAException.XAER_RMERR);
        } catch (ENetworkFailure e)
        {
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (ESecurityPolicyViolation e)
        {
            throw new XAException(XAException.XAER_PROTO);
        } catch (EGeneralException e)
        {
            throw new XAException(XAException.XAER_RMERR);
        }
        // Reached only when rollbackWork returned normally.
        m_status = ROLLBACKED;
    }

    private void checkSessionNotNull() throws XAException
    {
        if (m_zSession == null)
        {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    private void checkXid() throws XAException
    {
        if (m_xid == null)
        {
            throw new XAException(XAException.XAER_NOTA);
        }
    }

    void recover(int flag) throws XAException
    {
        // Marks the branch PREPARED without a broker call, so commit(false) and rollback are
        // accepted for a recovered Xid.
        setFlag(flag);
        m_status = PREPARED;
    }

    void close()
    {
        // Only an ASSOCIATED branch is dissociated. Any other status leaves the session binding as
        // it is.
        switch (m_status)
        {
            case ASSOCIATED:
                dissociateToSession();
                break;
            case NOT_ASSOCIATED:
                break;
        }
        
        // The zclient session is closed and both references are nulled, so this branch cannot
        // issue further broker calls.
        m_zSession.close();

        m_zSession = null;

        m_xaRes = null;
    }

    private void associateToSession() throws XAException
    {
        // The bound session is reused unless it is missing or closing, in which case the
        // resource's current session is taken.
        if (m_jSession == null || m_jSession.isClosing())
            m_jSession = m_xaRes.getJsession();

        m_jSession.associateToXAtxn(getZsession(), getUnacknowledgedMessagesQueue());
        // Registering the handler lets a session close end this branch through
        // handleSessionCloseEvent.
        m_jSession.addEventHandler(this);
    }
    
    private void dissociateToSession()
    {
        // Null when the branch was never associated.
        if (m_jSession == null)
            return;

        m_jSession.dissociateToXAtxn();
        // Removing the handler stops a later close of this session from ending the branch.
        m_jSession.removeEventHandler(this);
    }
    
    private void sendJSessionBatchedMsgs() throws XAException
    {
        // Skipped when there is no session or it is closing. A failure is wrapped as XAER_RMERR
        // with the JMSException as cause.
        if ((m_jSession != null) && !m_jSession.isClosing())
        {
            try
            {
                m_jSession.sendJSessionBatchedMsgs();
            } catch (JMSException e)
            {
                if (DEBUG)
                    e.printStackTrace();
                throw XAExceptionUtil.createXAException(XAException.XAER_RMERR, e);
            }
        }
    }
}
