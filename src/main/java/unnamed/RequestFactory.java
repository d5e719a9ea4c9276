/*
 * Builds request objects for named calls, one static builder per call. Each builder asks
 * EncodedObject.createTagged for an object with its own numeric tag and a slot count, writes its
 * arguments into values from index 2 upward in parameter order, and sets text to a string equal to
 * the builder's name. Every builder fills exactly as many slots as the count it passes, ending at
 * index count + 1; int and boolean arguments are boxed as Integer and Boolean, while strings,
 * arrays and the SerialReader are stored as given. Most builders put a SerialReader in slot 2; the
 * login, register and resetPassword builders take none.
 */
package unnamed;

public final class RequestFactory {

    /**
     * Tag 1, 7 slots: email and pin in 2 and 3, the installation and subscription ids boxed in 4
     * and 5, timezone and language in 6 and 7, and limitUpdates as a Boolean in 8.
     */
    public static EncodedObject loginVerify(String email, String pin, int installationId, int subscriptionId, String timezone, String language, boolean limitUpdates) {
        EncodedObject encodedObject = EncodedObject.createTagged(1, 7);
        encodedObject.values[2] = email;
        encodedObject.values[3] = pin;
        encodedObject.values[4] = new Integer(installationId);
        encodedObject.values[5] = new Integer(subscriptionId);
        encodedObject.values[6] = timezone;
        encodedObject.values[7] = language;
        encodedObject.values[8] = new Boolean(limitUpdates);
        encodedObject.text = "loginVerify";
        return encodedObject;
    }

    /**
     * Tag 2, 6 slots: the loginVerify layout without the pin, so every later field sits one slot
     * lower, ending with limitUpdates in slot 7.
     */
    public static EncodedObject loginTicket(String email, int installationId, int subscriptionId, String timezone, String language, boolean limitUpdates) {
        EncodedObject encodedObject = EncodedObject.createTagged(2, 6);
        encodedObject.values[2] = email;
        encodedObject.values[3] = new Integer(installationId);
        encodedObject.values[4] = new Integer(subscriptionId);
        encodedObject.values[5] = timezone;
        encodedObject.values[6] = language;
        encodedObject.values[7] = new Boolean(limitUpdates);
        encodedObject.text = "loginTicket";
        return encodedObject;
    }

    /**
     * Tag 4 with a single slot holding only the SerialReader.
     */
    public static EncodedObject refreshProfile(SerialReader serialReader) {
        EncodedObject encodedObject = EncodedObject.createTagged(4, 1);
        encodedObject.values[2] = serialReader;
        encodedObject.text = "refreshProfile";
        return encodedObject;
    }

    /**
     * Tag 5; like refreshProfile it carries only the SerialReader and differs just in tag and
     * text.
     */
    public static EncodedObject getTimeZones(SerialReader serialReader) {
        EncodedObject encodedObject = EncodedObject.createTagged(5, 1);
        encodedObject.values[2] = serialReader;
        encodedObject.text = "getTimeZones";
        return encodedObject;
    }

    /**
     * Tag 6, 6 slots, all strings, in parameter order from screenName in slot 2 to location in
     * slot 7.
     */
    public static EncodedObject register(String screenName, String fullName, String email, String pin, String extra, String location) {
        EncodedObject encodedObject = EncodedObject.createTagged(6, 6);
        encodedObject.values[2] = screenName;
        encodedObject.values[3] = fullName;
        encodedObject.values[4] = email;
        encodedObject.values[5] = pin;
        encodedObject.values[6] = extra;
        encodedObject.values[7] = location;
        encodedObject.text = "register";
        return encodedObject;
    }

    /**
     * Tag 7, 3 slots: the SerialReader, then the current and new password strings in 3 and 4.
     */
    public static EncodedObject changePassword(SerialReader serialReader, String currentPassword, String newPassword) {
        EncodedObject encodedObject = EncodedObject.createTagged(7, 3);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = currentPassword;
        encodedObject.values[4] = newPassword;
        encodedObject.text = "changePassword";
        return encodedObject;
    }

    /**
     * Tag 8 with one slot: the email string goes into slot 2, where most builders put the
     * SerialReader.
     */
    public static EncodedObject resetPassword(String email) {
        EncodedObject encodedObject = EncodedObject.createTagged(8, 1);
        encodedObject.values[2] = email;
        encodedObject.text = "resetPassword";
        return encodedObject;
    }

    /**
     * Tag 9, 5 slots: screenName, fullName, extra and location in 3 to 6, the order register uses
     * minus email and pin.
     */
    public static EncodedObject editProfile(SerialReader serialReader, String screenName, String fullName, String extra, String location) {
        EncodedObject encodedObject = EncodedObject.createTagged(9, 5);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = screenName;
        encodedObject.values[4] = fullName;
        encodedObject.values[5] = extra;
        encodedObject.values[6] = location;
        encodedObject.text = "editProfile";
        return encodedObject;
    }

    /**
     * Tag 10, 2 slots: the interval is boxed as an Integer in slot 3.
     */
    public static EncodedObject setUpdatesFrequency(SerialReader serialReader, int updateInterval) {
        EncodedObject encodedObject = EncodedObject.createTagged(10, 2);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(updateInterval);
        encodedObject.text = "setUpdatesFrequency";
        return encodedObject;
    }

    /**
     * Tag 11, 4 slots: the three flags become Booleans in slots 3, 4 and 5 in parameter order.
     */
    public static EncodedObject setPrivacy(SerialReader serialReader, boolean allowEmailFromFriends, boolean allowFriendRequests, boolean allowFriendSubscription) {
        EncodedObject encodedObject = EncodedObject.createTagged(11, 4);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Boolean(allowEmailFromFriends);
        encodedObject.values[4] = new Boolean(allowFriendRequests);
        encodedObject.values[5] = new Boolean(allowFriendSubscription);
        encodedObject.text = "setPrivacy";
        return encodedObject;
    }

    /**
     * Tag 12, 2 slots: the mailbox id is boxed in slot 3.
     */
    public static EncodedObject getFriendData(SerialReader serialReader, int mailboxId) {
        EncodedObject encodedObject = EncodedObject.createTagged(12, 2);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(mailboxId);
        encodedObject.text = "getFriendData";
        return encodedObject;
    }

    /**
     * Tag 13 shares the getFriendData layout exactly; only the tag and text tell the two apart.
     */
    public static EncodedObject inviteByUserId(SerialReader serialReader, int mailboxId) {
        EncodedObject encodedObject = EncodedObject.createTagged(13, 2);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(mailboxId);
        encodedObject.text = "inviteByUserId";
        return encodedObject;
    }

    /**
     * Tag 14, 2 slots: the email string sits unboxed in slot 3, where inviteByUserId has a boxed
     * id.
     */
    public static EncodedObject inviteByEmail(SerialReader serialReader, String email) {
        EncodedObject encodedObject = EncodedObject.createTagged(14, 2);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = email;
        encodedObject.text = "inviteByEmail";
        return encodedObject;
    }

    /**
     * Tag 15, 5 slots: posts boxed in 3, email and subject in 4 and 5, and the sender flag as a
     * Boolean in 6.
     */
    public static EncodedObject sendByEmail(SerialReader serialReader, int posts, String email, String subject, boolean sender) {
        EncodedObject encodedObject = EncodedObject.createTagged(15, 5);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(posts);
        encodedObject.values[4] = email;
        encodedObject.values[5] = subject;
        encodedObject.values[6] = new Boolean(sender);
        encodedObject.text = "sendByEmail";
        return encodedObject;
    }

    /**
     * Tag 18, 2 slots: the post id boxed in slot 3. Tags 16 and 17 are not used by this class.
     */
    public static EncodedObject getEntry(SerialReader serialReader, int postId) {
        EncodedObject encodedObject = EncodedObject.createTagged(18, 2);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.text = "getEntry";
        return encodedObject;
    }

    /**
     * Tag 19, 5 slots: post id in 3, the two flags as Booleans in 4 and 5, and the recipients
     * array itself in 6, so later changes to that array show through the request.
     */
    public static EncodedObject setEntryPrivacy2(SerialReader serialReader, int postId, boolean isPublic, boolean commentable, int[] recipients) {
        EncodedObject encodedObject = EncodedObject.createTagged(19, 5);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.values[4] = new Boolean(isPublic);
        encodedObject.values[5] = new Boolean(commentable);
        encodedObject.values[6] = recipients;
        encodedObject.text = "setEntryPrivacy2";
        return encodedObject;
    }

    /**
     * Tag 20, 3 slots: post id in 3 and the new subject string in 4.
     */
    public static EncodedObject setEntryTitle(SerialReader serialReader, int postId, String subject) {
        EncodedObject encodedObject = EncodedObject.createTagged(20, 3);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.values[4] = subject;
        encodedObject.text = "setEntryTitle";
        return encodedObject;
    }

    /**
     * Tag 21, 4 slots: post id in 3, comment text in 4 and the parent id boxed in 5.
     */
    public static EncodedObject addComment(SerialReader serialReader, int postId, String text, int parentId) {
        EncodedObject encodedObject = EncodedObject.createTagged(21, 4);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.values[4] = text;
        encodedObject.values[5] = new Integer(parentId);
        encodedObject.text = "addComment";
        return encodedObject;
    }

    /**
     * Tag 22, 3 slots: the post id and comment id boxed in 3 and 4.
     */
    public static EncodedObject deleteEntryComment(SerialReader serialReader, int postId, int commentId) {
        EncodedObject encodedObject = EncodedObject.createTagged(22, 3);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.values[4] = new Integer(commentId);
        encodedObject.text = "deleteEntryComment";
        return encodedObject;
    }

    /**
     * Tag 23, 4 slots: post id, start index and maximum count, each boxed, in slots 3 to 5.
     */
    public static EncodedObject getComments(SerialReader serialReader, int postId, int startIndex, int maxCount) {
        EncodedObject encodedObject = EncodedObject.createTagged(23, 4);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.values[4] = new Integer(startIndex);
        encodedObject.values[5] = new Integer(maxCount);
        encodedObject.text = "getComments";
        return encodedObject;
    }

    /**
     * Tag 24, 3 slots: post id in 3 and liked as a Boolean in 4.
     */
    public static EncodedObject setLikeIt(SerialReader serialReader, int postId, boolean liked) {
        EncodedObject encodedObject = EncodedObject.createTagged(24, 3);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.values[4] = new Boolean(liked);
        encodedObject.text = "setLikeIt";
        return encodedObject;
    }

    /**
     * Tag 25, 3 slots: post id in 3 and the reason string in 4.
     */
    public static EncodedObject reportEntry(SerialReader serialReader, int postId, String reason) {
        EncodedObject encodedObject = EncodedObject.createTagged(25, 3);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.values[4] = reason;
        encodedObject.text = "reportEntry";
        return encodedObject;
    }

    /**
     * Tag 26 with the largest count, 10 slots: mailboxId, postId, entryType, listType and listData
     * boxed in 3 to 7, listText and listKey as strings in 8 and 9, and listFlags and listPage
     * boxed in 10 and 11.
     */
    public static EncodedObject deleteEntry(SerialReader serialReader, int mailboxId, int postId, int entryType, int listType, int listData, String listText, String listKey, int listFlags, int listPage) {
        EncodedObject encodedObject = EncodedObject.createTagged(26, 10);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(mailboxId);
        encodedObject.values[4] = new Integer(postId);
        encodedObject.values[5] = new Integer(entryType);
        encodedObject.values[6] = new Integer(listType);
        encodedObject.values[7] = new Integer(listData);
        encodedObject.values[8] = listText;
        encodedObject.values[9] = listKey;
        encodedObject.values[10] = new Integer(listFlags);
        encodedObject.values[11] = new Integer(listPage);
        encodedObject.text = "deleteEntry";
        return encodedObject;
    }

    /**
     * Tag 27, 5 slots: the id array itself in 3, the two size limits boxed in 4 and 5, and eTag in
     * 6.
     */
    public static EncodedObject getThumbnails(SerialReader serialReader, int[] attachmentIds, int maxWidth, int maxHeight, String eTag) {
        EncodedObject encodedObject = EncodedObject.createTagged(27, 5);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = attachmentIds;
        encodedObject.values[4] = new Integer(maxWidth);
        encodedObject.values[5] = new Integer(maxHeight);
        encodedObject.values[6] = eTag;
        encodedObject.text = "getThumbnails";
        return encodedObject;
    }

    /**
     * Tag 28, 5 slots: attachment id, timeout and cacheDays boxed in 3 to 5, and keySize as a
     * string in 6.
     */
    public static EncodedObject getMedia(SerialReader serialReader, int attachmentId, int timeout, int cacheDays, String keySize) {
        EncodedObject encodedObject = EncodedObject.createTagged(28, 5);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(attachmentId);
        encodedObject.values[4] = new Integer(timeout);
        encodedObject.values[5] = new Integer(cacheDays);
        encodedObject.values[6] = keySize;
        encodedObject.text = "getMedia";
        return encodedObject;
    }

    /**
     * Tag 29, 5 slots: the getMedia layout with maxWidth and maxHeight in slots 4 and 5 in place
     * of timeout and cacheDays.
     */
    public static EncodedObject getMediaBytesFitted(SerialReader serialReader, int attachmentId, int maxWidth, int maxHeight, String keySize) {
        EncodedObject encodedObject = EncodedObject.createTagged(29, 5);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(attachmentId);
        encodedObject.values[4] = new Integer(maxWidth);
        encodedObject.values[5] = new Integer(maxHeight);
        encodedObject.values[6] = keySize;
        encodedObject.text = "getMediaBytesFitted";
        return encodedObject;
    }

    /**
     * Tag 30, 6 slots: attachment id, maxWidth, maxHeight and quality boxed in 3 to 6, and eTag in
     * 7.
     */
    public static EncodedObject rotateMedia(SerialReader serialReader, int attachmentId, int maxWidth, int maxHeight, int quality, String eTag) {
        EncodedObject encodedObject = EncodedObject.createTagged(30, 6);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(attachmentId);
        encodedObject.values[4] = new Integer(maxWidth);
        encodedObject.values[5] = new Integer(maxHeight);
        encodedObject.values[6] = new Integer(quality);
        encodedObject.values[7] = eTag;
        encodedObject.text = "rotateMedia";
        return encodedObject;
    }

    /**
     * Tag 31, 8 slots: mailbox id and post type boxed in 3 and 4, listType and listData as strings
     * in 5 and 6, the two flag ints boxed in 7 and 8, and eTag in 9.
     */
    public static EncodedObject getEntries(SerialReader serialReader, int mailboxId, int postType, String listType, String listData, int entryFlags, int thumbFlags, String eTag) {
        EncodedObject encodedObject = EncodedObject.createTagged(31, 8);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(mailboxId);
        encodedObject.values[4] = new Integer(postType);
        encodedObject.values[5] = listType;
        encodedObject.values[6] = listData;
        encodedObject.values[7] = new Integer(entryFlags);
        encodedObject.values[8] = new Integer(thumbFlags);
        encodedObject.values[9] = eTag;
        encodedObject.text = "getEntries";
        return encodedObject;
    }

    /**
     * Tag 32, 7 slots: the first six fields of getEntries in slots 2 to 7, then thumbCount boxed
     * in slot 8 where getEntries has thumbFlags; there is no eTag.
     */
    public static EncodedObject refreshEntries(SerialReader serialReader, int mailboxId, int postType, String listType, String listData, int entryFlags, int thumbCount) {
        EncodedObject encodedObject = EncodedObject.createTagged(32, 7);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(mailboxId);
        encodedObject.values[4] = new Integer(postType);
        encodedObject.values[5] = listType;
        encodedObject.values[6] = listData;
        encodedObject.values[7] = new Integer(entryFlags);
        encodedObject.values[8] = new Integer(thumbCount);
        encodedObject.text = "refreshEntries";
        return encodedObject;
    }

    /**
     * Tag 33, 2 slots: recipients is a string here and sits unboxed in slot 3.
     */
    public static EncodedObject createGroup(SerialReader serialReader, String recipients) {
        EncodedObject encodedObject = EncodedObject.createTagged(33, 2);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = recipients;
        encodedObject.text = "createGroup";
        return encodedObject;
    }

    /**
     * Tag 34, 2 slots: here recipients is an int, boxed as an Integer in slot 3.
     */
    public static EncodedObject deleteGroup(SerialReader serialReader, int recipients) {
        EncodedObject encodedObject = EncodedObject.createTagged(34, 2);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(recipients);
        encodedObject.text = "deleteGroup";
        return encodedObject;
    }

    /**
     * Tag 36, 5 slots: name and password strings in 3 and 4, timeout and maxPosts boxed in 5 and
     * 6. Tag 35 is not used by this class.
     */
    public static EncodedObject addSubscription(SerialReader serialReader, String name, String password, int timeout, int maxPosts) {
        EncodedObject encodedObject = EncodedObject.createTagged(36, 5);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = name;
        encodedObject.values[4] = password;
        encodedObject.values[5] = new Integer(timeout);
        encodedObject.values[6] = new Integer(maxPosts);
        encodedObject.text = "addSubscription";
        return encodedObject;
    }

    /**
     * Tag 37, 4 slots: subscription id, blog id and maxPosts boxed in 3 to 5.
     */
    public static EncodedObject dropFriend(SerialReader serialReader, int subscriptionId, int blogId, int maxPosts) {
        EncodedObject encodedObject = EncodedObject.createTagged(37, 4);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(subscriptionId);
        encodedObject.values[4] = new Integer(blogId);
        encodedObject.values[5] = new Integer(maxPosts);
        encodedObject.text = "dropFriend";
        return encodedObject;
    }

    /**
     * Tag 38, 3 slots: group id boxed in 3 and the new name in 4.
     */
    public static EncodedObject renameGroup(SerialReader serialReader, int groupId, String name) {
        EncodedObject encodedObject = EncodedObject.createTagged(38, 3);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(groupId);
        encodedObject.values[4] = name;
        encodedObject.text = "renameGroup";
        return encodedObject;
    }

    /**
     * Tag 39, 3 slots: post id in 3 and group id in 4, both boxed.
     */
    public static EncodedObject addToGroup(SerialReader serialReader, int postId, int groupId) {
        EncodedObject encodedObject = EncodedObject.createTagged(39, 3);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.values[4] = new Integer(groupId);
        encodedObject.text = "addToGroup";
        return encodedObject;
    }

    /**
     * Tag 40 with the addToGroup layout; only the tag and text differ.
     */
    public static EncodedObject removeFromGroup(SerialReader serialReader, int postId, int groupId) {
        EncodedObject encodedObject = EncodedObject.createTagged(40, 3);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(postId);
        encodedObject.values[4] = new Integer(groupId);
        encodedObject.text = "removeFromGroup";
        return encodedObject;
    }

    /**
     * Tag 43, 4 slots: type, timeout and cacheDays boxed in 3 to 5. Tags 41 and 42 are not used by
     * this class.
     */
    public static EncodedObject getGallery(SerialReader serialReader, int type, int timeout, int cacheDays) {
        EncodedObject encodedObject = EncodedObject.createTagged(43, 4);
        encodedObject.values[2] = serialReader;
        encodedObject.values[3] = new Integer(type);
        encodedObject.values[4] = new Integer(timeout);
        encodedObject.values[5] = new Integer(cacheDays);
        encodedObject.text = "getGallery";
        return encodedObject;
    }
}
