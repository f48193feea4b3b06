/*
 * Editable list of members. Each row holds a pick-from-contacts button, a name field above a phone
 * label, and a remove button. Rows live in the header layout; the footer's add button appends
 * blank rows, and addMembers appends filled ones. The pick button records its row's content layout
 * hash code in GUI.hashCode and starts a contact pick with REQUEST_MEMBER, and setText later finds
 * the row by that same hash code to fill in name and phone. getMembers copies the on-screen text
 * back into each row's MemberObject and returns them in row order.
 */
package net.norridex.organizer.views;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.norridex.organizer.R;
import net.norridex.organizer.models.MemberObject;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;

public class MembersList extends LinearLayout implements Consts {

    /**
     * Holds only MembersItem rows; setText casts every child, so nothing else may be added here.
     */
    private LinearLayout header;
    /**
     * Keeps the add button below all rows, since rows are added to header and not to this layout.
     */
    private LinearLayout footer;
    private Button add;
    private Context mContext;

    public MembersList(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        header = new LinearLayout(context);
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        header.setOrientation(LinearLayout.VERTICAL);
        addView(header);

        footer = new LinearLayout(context);
        add = new Button(context);
        add.setText(context.getString(R.string.add_member));
        add.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer.addView(add);
        addView(footer);

        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row starts with an empty MemberObject.
                MembersItem item = new MembersItem(context);
                header.addView(item);
            }
        });
    }

    /**
     * Searches rows in order and fills the first one whose content layout hash code equals
     * hashCode. Child 1 of a row is content, whose children 0 and 1 are the name field and the
     * phone label. An unknown hash code changes nothing.
     */
    public void setText(int hashCode, String name, String phone) {
        LinearLayout content;
        MembersItem mi;
        View et_name, tv_phone;
        for (int i = 0; i < header.getChildCount(); i++) {
            mi = (MembersItem) header.getChildAt(i);
            content = (LinearLayout) mi.getChildAt(1);

            if (content.hashCode() == hashCode) {
                et_name = content.getChildAt(0);
                if (et_name instanceof EditText) {
                    ((EditText) et_name).setText(name);
                }
                tv_phone = content.getChildAt(1);
                if (tv_phone instanceof TextView) {
                    ((TextView) tv_phone).setText(phone);
                }
                break;
            }
        }

    }

    /**
     * Appends without clearing existing rows, so calling it twice shows each member twice.
     */
    public void addMembers(List<MemberObject> members) {
        for (MemberObject member : members) {
            MembersItem item = new MembersItem(mContext);
            item.setMember(member);
            header.addView(item);
        }
    }

    /**
     * Rows taken out with their remove button are no longer in header, so they are absent from the
     * result.
     */
    public List<MemberObject> getMembers() {
        List<MemberObject> members = new ArrayList<MemberObject>();
        for (int i = 0; i < header.getChildCount(); i++) {
            ViewGroup vg = (ViewGroup) header.getChildAt(i);
            if (vg instanceof MembersItem)
                members.add(((MembersItem) vg).getMember());
        }
        return members;
    }

    private class MembersItem extends LinearLayout {

        /**
         * The object given to setMember is kept, not copied, so getMember writes edits into the
         * caller's object.
         */
        public MemberObject mMember;
        private ImageButton remove, from;
        private LinearLayout content;
        private EditText name;
        private TextView phone;

        @SuppressWarnings("deprecation")
        public MembersItem(final Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);

            mMember = new MemberObject();

            from = new ImageButton(context);
            // Weights 1, 4 and 1 split the row width among the pick button, content and the remove
            // button.
            from.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            from.setImageResource(R.drawable.ic_menu_crop);

            content = new LinearLayout(context);
            content.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 4));
            content.setOrientation(LinearLayout.VERTICAL);
            name = new EditText(context);
            name.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            name.setSingleLine();
            phone = new TextView(context);
            phone.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            content.addView(name);
            content.addView(phone);

            remove = new ImageButton(context);
            remove.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            remove.setImageResource(R.drawable.ic_menu_delete);

            addView(from);
            addView(content);
            addView(remove);

            from.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v's parent is this row. Its only LinearLayout child is content, since both
                    // buttons are ImageButtons, so GUI.hashCode ends up as content's hash code.
                    ViewGroup vg = (ViewGroup) v.getParent();
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        if (vg.getChildAt(i) instanceof LinearLayout)
                            GUI.hashCode = ((LinearLayout) vg.getChildAt(i)).hashCode();
                    }

                    // The context must be a FragmentActivity; the picked contact comes back in its
                    // activity result under REQUEST_MEMBER.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    ((FragmentActivity) context).startActivityForResult(intent, REQUEST_MEMBER);
                }
            });

            remove.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's parent is the row itself, so this removes the whole row from
                    // header and therefore from getMembers.
                    header.removeView((View) v.getParent());
                }
            });
        }

        public void setMember(MemberObject member) {
            mMember = member;
            name.setText(member.mName);
            phone.setText(member.mPhone);
        }

        public MemberObject getMember() {
            // Phone is a plain TextView, so its value changes only through setMember or setText.
            mMember.mName = name.getText().toString();
            mMember.mPhone = phone.getText().toString();
            return mMember;
        }
    }
}
