/*
 * Pairs an int view type with an optional payload of any type and a mutable checked flag; the type
 * and payload are fixed at construction, and only the flag changes afterwards.
 */
package co.mellevel.lib.feedback.other;

public class ViewModel<T> {
    private int viewType;
    /**
     * Starts false; setChecked is the only way to change it.
     */
    private boolean isChecked;
    private T bean;

    public ViewModel(int type, T object) {
        this.viewType = type;
        this.bean = object;
    }

    /**
     * Leaves bean null, so getBean returns null for entries built with this constructor.
     */
    public ViewModel(int type) {
        this.viewType = type;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public T getBean() {
        return bean;
    }

    @Override
    public String toString() {
        return "ViewModel{" +
                "mViewType=" + viewType +
                ", isChecked=" + isChecked +
                ", mBean=" + bean +
                '}';
    }
}
