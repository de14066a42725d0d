package app.banner;

/**
 * The natural order puts the newest first (a larger created sorts earlier) and ignores every other
 * field. Two different messages with the same created therefore compare as 0 while equals returns
 * false.
 */
public class ServiceMessage implements Comparable<ServiceMessage> {

    private String title;
    private String topic;
    private String body;
    private String messageId;
    private boolean read;
    private long created;

    /**
     * Leaves every string null. Calling equals on such an instance throws NullPointerException,
     * because it dereferences messageId, title, body and topic.
     */
    public ServiceMessage(){}

    /**
     * ServiceMessage object
     * @param messageId the ID of the message
     * @param title the title of the service message
     * @param body the body text of the service message
     * @param topic the topic of the service message
     * @param read true if marked as read
     * @param created the time that the message was created
     */
    public ServiceMessage(String messageId, String title, String body, String topic, boolean read, long created){
        this.messageId = messageId;
        this.title = title;
        this.body = body;
        this.topic = topic;
        this.read = read;
        this.created = created;
    }

    /**
     * For sorting by date created.
     * @param m the ServiceMessage
     * @return Long.valueOf(m.getCreated()).compareTo(created);
     */
    @Override
    public int compareTo(ServiceMessage m) {
        // use to make the newest messages into the top of the list.
        return Long.valueOf(m.getCreated()).compareTo(created);
    }

    public long getCreated(){return created;}

    public String getBody() {
        return body;
    }

    public String getMessageId(){return messageId;}

    public String getTitle() {
        return title;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceMessage that = (ServiceMessage) o;

        // All six fields must match, including read, so marking one copy as read makes it unequal
        // to an otherwise identical message.
        if (messageId.equals(that.messageId) &&
                title.equals(that.title) &&
                body.equals(that.body) &&
                topic.equals(that.topic) &&
                read == that.read &&
                created == that.created) {
            return true;
        }

        return false;
    }

    /**
     * For checking if message has been read
     * @return true if the message is marked as read.
     */
    public boolean isRead(){
        return read;
    }

    /**
     * Sets whether the message has been read.
     * @param r true for read.
     */
    public void setRead(boolean r){
        read = r;
    }

    /**
     * The toString method.
     * @return the object's data as a string
     */
    @Override
    public String toString() {
        return "{ " +
                "body: " + "\"" + getBody() + "\"" +
                ", title: " + "\"" + getTitle() + "\"" +
                ", topic: " + "\"" + getTopic() + "\"" +
                ", message_id: " + getMessageId() +
                ", created: " + getCreated() +
                ", hasRead: " + isRead() +
                " }";
    }
}
