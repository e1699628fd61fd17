/*
 * Holds one feedback question as a mutable bean: its category, description, tips, an int priority
 * and a remark, each read and written through a plain getter and setter pair.
 */
package co.mellevel.lib.feedback.other;

public class QuestionBean {
    private String category;
    private String desc;
    private String tips;
    /**
     * A primitive int, so a question whose priority was never set reads as 0.
     */
    private int priority;
    private String remark;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        return "QuestionBean{" +
                "mCategory='" + category + '\'' +
                ", mDesc='" + desc + '\'' +
                ", mTips='" + tips + '\'' +
                ", mPriority=" + priority +
                '}';
    }
}
