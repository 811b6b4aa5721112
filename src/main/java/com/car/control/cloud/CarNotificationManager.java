/*
 * Keeps an in-memory copy of stored notification records, grouped by numeric type (1 alarm, 2
 * chat, 3 forum, 4 system), and tells registered listeners when a type's records change. The
 * singleton exists only after create() and is loaded from CloudStorage when storage is available.
 * Each mutating method updates storage and the map, then calls the matching listener methods while
 * holding the listener list's lock. Only the listener list is guarded; the map and its lists are
 * not synchronized.
 */
package com.car.control.cloud;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CarNotificationManager {
    private static final String TAG = "CarSvc_CarNotificationManager";

    /**
     * Every method is empty, so a listener overrides only the types it cares about.
     */
    public static class NotificationEvents {
        public void onAlartNotificationChange() {
        }

        public void onChatNotificationChange() {
        }

        public void onForumNotificationChange() {
        }

        public void onSystemNotificationChange() {
        }
    }

    private static CarNotificationManager mIns = null;

    /**
     * Returns null until create() has run; each create() replaces the previous instance.
     */
    public static CarNotificationManager instance() {
        return mIns;
    }

    public static void create() {
        mIns = new CarNotificationManager();
    }

    private CarNotificationManager() {
        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs != null) {
            // Field initializers run before this body, so the stored map replaces the empty one;
            // without storage the map stays empty.
            mAllNotifications = cs.getAllNotification();
        }
    }

    private Map<Integer, List<Type.NotificationInfo>> mAllNotifications = new HashMap<Integer, List<Type.NotificationInfo>>();

    private List<NotificationEvents> mNotificationEventsList = new ArrayList<NotificationEvents>();

    /**
     * Builds a record from the message, inserts it into storage and, only when storage returns an
     * id, adds it to the map and notifies listeners of that type. Without storage or on a failed
     * insert it returns null and the map is unchanged.
     */
    public Type.NotificationInfo addMessageNotification(Type.MsgInfo message) {
        Type.NotificationInfo notification = new Type.NotificationInfo();
        notification.info = message.msgIndex;
        notification.sn = message.from;
        notification.time = message.sendTime;
        notification.text = message.content;
        // notification types: 1 alarm, 2 chat, 3 forum, 4 system
        if (message.msgType.equals("alarm")) {
            notification.type = 1;

        } else if (message.msgType.equals("text")) {
            notification.type = 2;

        } else if (message.msgType.equals("forum")) {
            notification.type = 3;
            // Forum records keep the post id in flag, which
            // removeAllForumMessageNotificationByPostID matches on.
            notification.flag = message.postid;

        } else if (message.msgType.equals("system")) {
            notification.type = 4;
        }

        long id = -1;
        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs != null) {
            id = cs.insertNotification(notification);
        }

        if (id != -1) {
            notification.id = id;

            // A list is created the first time a type gets a record.
            List<Type.NotificationInfo> list = mAllNotifications.get(notification.type);
            if (list == null) {
                list = new ArrayList<Type.NotificationInfo>();
                mAllNotifications.put(notification.type, list);
            }
            list.add(notification);

            synchronized (mNotificationEventsList) {
                for (NotificationEvents events : mNotificationEventsList) {
                    if (notification.type == 1) {
                        events.onAlartNotificationChange();
                    } else if (notification.type == 2) {
                        events.onChatNotificationChange();
                    } else if (notification.type == 3) {
                        events.onForumNotificationChange();
                    } else if (notification.type == 4) {
                        events.onSystemNotificationChange();
                    }
                }
            }

            return notification;
        }

        return null;
    }

    public boolean removeMessageNotification(Type.MsgInfo message) {
        boolean success = false;
        // Unrecognised message types map to 0.
        int type = 0;

        if (message.msgType.equals("alarm")) {
            type = 1;
        } else if (message.msgType.equals("text")) {
            type = 2;
        } else if (message.msgType.equals("forum")) {
            type = 3;
        } else if (message.msgType.equals("system")) {
            type = 4;
        }

        List<Type.NotificationInfo> list = mAllNotifications.get(type);
        if (list != null) {
            for (Type.NotificationInfo notification : list) {
                if (notification.info == message.msgIndex) {
                    // The break after this removal ends the for-each loop; continuing over the
                    // changed list would throw ConcurrentModificationException.
                    list.remove(notification);

                    int num = 0;
                    CloudStorage cs = CloudConfig.getCloudStorage();
                    if (cs != null) {
                        num = cs.deleteNotification(notification);
                    }
                    // The in-memory record is removed even when storage is missing, but success
                    // reports only whether storage deleted a row.
                    success = num > 0;

                    synchronized (mNotificationEventsList) {
                        for (NotificationEvents events : mNotificationEventsList) {
                            if (notification.type == 1) {
                                events.onAlartNotificationChange();
                            } else if (notification.type == 2) {
                                events.onChatNotificationChange();
                            } else if (notification.type == 3) {
                                events.onForumNotificationChange();
                            } else if (notification.type == 4) {
                                events.onSystemNotificationChange();
                            }
                        }
                    }

                    break;
                }
            }
        }

        return success;
    }

    /**
     * Matches by serial in the alarm and chat lists only. Iterator.remove allows removal while
     * iterating. Without storage it returns 0 and leaves the map untouched.
     */
    public int removeAllMessageNotificationBySN(String sn) {
        int count = 0;
        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs == null) {
            return count;
        }

        int[] types = {1, 2};
        for (int type : types) {
            List<Type.NotificationInfo> list = mAllNotifications.get(type);
            if (list != null) {
                Iterator<Type.NotificationInfo> iter = list.iterator();
                while (iter.hasNext()) {
                    Type.NotificationInfo ni = iter.next();
                    if (ni.sn.equals(sn)) {
                        count++;
                        iter.remove();
                        cs.deleteNotification(ni);
                    }
                }
            }
        }

        // Both alarm and chat listeners fire once when any record was removed, even if only one
        // type changed.
        if (count > 0) {
            synchronized (mNotificationEventsList) {
                for (NotificationEvents events : mNotificationEventsList) {
                    events.onAlartNotificationChange();
                    events.onChatNotificationChange();
                }
            }
        }

        return count;
    }

    public int removeAllForumMessageNotificationByPostID(long postid) {
        int count = 0;
        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs == null) {
            return count;
        }

        List<Type.NotificationInfo> list = mAllNotifications.get(3);
        if (list != null) {
            Iterator<Type.NotificationInfo> iter = list.iterator();
            while (iter.hasNext()) {
                Type.NotificationInfo ni = iter.next();
                // Forum records are matched on flag, which holds the post id set by
                // addMessageNotification.
                if (ni.flag == postid) {
                    count++;
                    iter.remove();
                    cs.deleteNotification(ni);
                }
            }
        }

        if (count > 0) {
            synchronized (mNotificationEventsList) {
                for (NotificationEvents events : mNotificationEventsList) {
                    events.onForumNotificationChange();
                }
            }
        }

        return count;
    }

    public int clearAllForumMessageNotification() {
        int count = 0;

        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs == null) {
            return count;
        }

        List<Type.NotificationInfo> list = mAllNotifications.get(3);
        if (list != null) {
            list.clear();
        }

        // The count comes from storage, not the list size, so listeners fire only when storage
        // reports deleted rows, even though the list was already cleared.
        count = cs.clearAllNotificationsByType(3);

        if (count > 0) {
            synchronized (mNotificationEventsList) {
                for (NotificationEvents events : mNotificationEventsList) {
                    events.onForumNotificationChange();
                }
            }
        }

        return count;
    }

    public int clearAllSystemMessageNotification() {
        int count = 0;

        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs == null) {
            return count;
        }

        List<Type.NotificationInfo> list = mAllNotifications.get(4);
        if (list != null) {
            list.clear();
        }

        // Same flow as the forum clear, for type 4.
        count = cs.clearAllNotificationsByType(4);

        if (count > 0) {
            synchronized (mNotificationEventsList) {
                for (NotificationEvents events : mNotificationEventsList) {
                    events.onSystemNotificationChange();
                }
            }
        }

        return count;
    }

    public boolean isMessageInNotification(Type.MsgInfo message) {
        boolean exist = false;
        int type = 0;

        if (message.msgType.equals("alarm")) {
            type = 1;
        } else if (message.msgType.equals("text")) {
            type = 2;
        } else if (message.msgType.equals("forum")) {
            type = 3;
        } else if (message.msgType.equals("system")) {
            type = 4;
        }

        List<Type.NotificationInfo> list = mAllNotifications.get(type);
        if (list != null) {
            for (Type.NotificationInfo notification : list) {
                // A record is found by its message index within the list for the message's type.
                if (notification.info == message.msgIndex) {
                    exist = true;
                    break;
                }
            }
        }

        return exist;
    }

    public boolean isDeviceHasMessageNotification(String sn, int notificationType) {
        boolean exist = false;

        // Any record of the given type with a matching serial is enough.
        List<Type.NotificationInfo> list = mAllNotifications.get(notificationType);
        if (list != null) {
            for (Type.NotificationInfo notification : list) {
                if (notification.sn.equals(sn)) {
                    exist = true;
                    break;
                }
            }
        }

        return exist;
    }

    public void sendAllEvents() {
        synchronized (mNotificationEventsList) {
            for (NotificationEvents events : mNotificationEventsList) {
                events.onAlartNotificationChange();
                events.onChatNotificationChange();
                events.onForumNotificationChange();
                events.onSystemNotificationChange();
            }
        }
    }

    /**
     * Calls all four methods at once so a new listener starts in sync. ArrayList allows the same
     * listener to be added twice, in which case it is called twice per change.
     */
    public void registEvent(NotificationEvents events) {
        synchronized (mNotificationEventsList) {
            mNotificationEventsList.add(events);
            events.onAlartNotificationChange();
            events.onChatNotificationChange();
            events.onForumNotificationChange();
            events.onSystemNotificationChange();
        }
    }

    public void unregistEvent(NotificationEvents events) {
        synchronized (mNotificationEventsList) {
            // Removes one occurrence of the listener.
            mNotificationEventsList.remove(events);
        }
    }

    public Map<Integer, List<Type.NotificationInfo>> getAllNotifications() {
        // Returns the live map, so callers' changes affect this cache.
        return mAllNotifications;
    }

    public void reloadAllNotifications(CloudStorage cs) {
        mAllNotifications.clear();

        if (cs != null) {
            // Without storage the map is left empty; listeners are told about all four types
            // either way.
            mAllNotifications = cs.getAllNotification();
        }

        sendAllEvents();
    }

}
