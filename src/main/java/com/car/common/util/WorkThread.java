package com.car.common.util;

import java.util.LinkedList;

/**
 * A thread that runs queued WorkReqs one at a time. Dispatch mode 0 takes the oldest request
 * first, mode 1 the newest. addReqWithLimit keeps at most the list size set by setReqListSize,
 * dropping (and cancelling) the oldest.
 */
public class WorkThread extends Thread {
	public static final int DISPATCH_FIFO = 0;
	public static final int DISPATCH_LIFO = 1;

	private final LinkedList<WorkReq> mReqList = new LinkedList<WorkReq>();
	private int mDispatchMode = DISPATCH_FIFO;
	private int mReqListSize = Integer.MAX_VALUE;
	private WorkReq mWorkingReq;
	private boolean mExit = false;

	public WorkThread(String name) {
		super(name);
	}

	public void setDispatchMode(int mode) {
		synchronized (mReqList) {
			mDispatchMode = mode;
		}
	}

	public void setReqListSize(int size) {
		synchronized (mReqList) {
			mReqListSize = size;
		}
	}

	public void addReq(WorkReq req) {
		synchronized (mReqList) {
			mReqList.add(req);
			mReqList.notifyAll();
		}
	}

	public void addReqWithLimit(WorkReq req) {
		synchronized (mReqList) {
			while (mReqList.size() >= mReqListSize && !mReqList.isEmpty()) {
				mReqList.removeFirst().cancel();
			}
			mReqList.add(req);
			mReqList.notifyAll();
		}
	}

	/** True when a queued or running request matches req (req must be a Match4Req). */
	public boolean isDuplicateWorking(WorkReq req) {
		if (!(req instanceof Match4Req)) {
			return false;
		}
		Match4Req m = (Match4Req) req;
		synchronized (mReqList) {
			if (mWorkingReq != null && m.matchs(mWorkingReq)) {
				return true;
			}
			for (WorkReq r : mReqList) {
				if (m.matchs(r)) {
					return true;
				}
			}
		}
		return false;
	}

	public void cancelReqsList() {
		synchronized (mReqList) {
			for (WorkReq r : mReqList) {
				r.cancel();
			}
			mReqList.clear();
		}
	}

	public void exit() {
		synchronized (mReqList) {
			mExit = true;
			if (mWorkingReq != null) {
				mWorkingReq.cancel();
			}
			mReqList.notifyAll();
		}
	}

	@Override
	public void run() {
		while (true) {
			WorkReq req;
			synchronized (mReqList) {
				while (!mExit && mReqList.isEmpty()) {
					try {
						mReqList.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mExit) {
					mWorkingReq = null;
					return;
				}
				req = mDispatchMode == DISPATCH_LIFO ? mReqList.removeLast() : mReqList.removeFirst();
				mWorkingReq = req;
			}
			try {
				req.execute();
			} finally {
				synchronized (mReqList) {
					mWorkingReq = null;
				}
			}
		}
	}
}
