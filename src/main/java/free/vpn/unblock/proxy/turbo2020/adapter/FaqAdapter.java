/*
 * Adapts one array from the FAQ JSON object, chosen by the tag key, to an expandable list. Each
 * array element is a group whose header is its "Q" string and whose single child is its "A"
 * string. With a null object, a missing tag or a non-array value, faqs stays null and the list is
 * empty. Row views are recycled through small holder objects kept in each view's tag.
 */
package free.vpn.unblock.proxy.turbo2020.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import free.vpn.unblock.proxy.turbo2020.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqAdapter extends BaseExpandableListAdapter {
    
    private LayoutInflater inflater;
    private JSONArray faqs;
    
    public FaqAdapter(Context context, String tag, JSONObject jsonObject) {        
        inflater = LayoutInflater.from(context);
        // optJSONArray yields null when the value is not an array, which likewise leaves the list
        // empty.
        if (jsonObject != null && jsonObject.has(tag)) {
            faqs = jsonObject.optJSONArray(tag);
        }
    }
    
	@Override
	public int getGroupCount() {
		return faqs == null ? 0 : faqs.length();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group has exactly one child, the answer, so childPosition is never used to pick
		// data.
		return faqs == null ? 0 : 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
        // A position past the array end gives an empty string instead of an error.
        if (faqs != null && groupPosition < faqs.length()) {
            JSONObject faq = faqs.optJSONObject(groupPosition);
            return faq.optString("Q");
        }
        return "";
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
        if (faqs != null && groupPosition < faqs.length()) {
            JSONObject faq = faqs.optJSONObject(groupPosition);
            return faq.optString("A");
        }
        return "";
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// With one child per group, the group position alone identifies the child.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        
        String question = getGroup(groupPosition).toString();
        QuestionHolder holder;
        
        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in the tag is reused, which avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new QuestionHolder();
            convertView = inflater.inflate(R.layout.layout_faq_question_item, null);
            holder.questionView = convertView.findViewById(R.id.faq_question_textview);
            convertView.setTag(holder);
        } else {
            holder = (QuestionHolder) convertView.getTag();
        }

        holder.questionView.setText(question);
        
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        
        String answer = getChild(groupPosition, childPosition).toString();
        AnswerHolder holder;
        
        if (convertView == null) {
            holder = new AnswerHolder();
            convertView = inflater.inflate(R.layout.layout_faq_answer_item, null);
            holder.answerView = convertView.findViewById(R.id.faq_answer_textview);
            convertView.setTag(holder);
        } else {
            holder = (AnswerHolder) convertView.getTag();
        }

        holder.answerView.setText(answer);
        
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows cannot be selected; only group headers react, by expanding.
        return false;
    }
    
    private static class QuestionHolder {
        private TextView questionView;
    }
    
    private static class AnswerHolder {
        private TextView answerView;
    }

}
