/*
 * Shows saved links in a list, one row per LinkItem with its link, title and formatted time, plus
 * buttons to copy, share, delete, rename or open it. Row actions write to LinkDatabase and then
 * send the "com.linksaver.USER_ACTION" broadcast, without changing the adapter's own list. Opening
 * a link stores it under "Link" in the "save_Link" preferences and moves MainActivity.viewPager to
 * page 1. The filter narrows the rows to titles starting with the typed text, working from a copy
 * of the list taken the first time it runs.
 */
package mibevan.linksaver.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import mibevan.linksaver.MainActivity;
import mibevan.linksaver.R;
import mibevan.linksaver.data.LinkDatabase;
import mibevan.linksaver.data.LinkItem;
import mibevan.linksaver.helper.LinkHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LinkAdapter extends ArrayAdapter<LinkItem> implements Filterable {

    LinkHelper linkHelper;
    private LinkDatabase linkDatabase;
    PopupMenu popupMenu;
    MainActivity mainActivity;
    /**
     * items is the list currently shown and is replaced by each filter result; unfilteredItems
     * holds the full list the filter searches.
     */
    private List<LinkItem> items, unfilteredItems;
    private int layoutId;
    private LayoutInflater inflater;
    private Context context;

    /**
     * The list is also handed to ArrayAdapter, but getCount and getView read the items field,
     * which filtering replaces.
     */
    public LinkAdapter(Context context, int layoutId, List<LinkItem> items) {
        super(context, layoutId, items);
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
        linkDatabase = new LinkDatabase(this.context);
        linkHelper = new LinkHelper();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    /**
     * Parses the stored time as "yyyy-MM-dd K:mm:ss.SSS" (K is the hour 0 to 11) and writes it as
     * "K:mm a dd-MM-yyyy". If parsing fails, dateObj stays null and format throws, which getView
     * catches to show the raw string.
     */
    private String formatDate(String dateStr) {
        SimpleDateFormat curFormat = new SimpleDateFormat("yyyy-MM-dd K:mm:ss.SSS");
        Date dateObj = null;
        try {
            dateObj = curFormat.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat postFormater = new SimpleDateFormat("K:mm a dd-MM-yyyy");
        String newDateStr = postFormater.format(dateObj);
        System.out.println(".....Date..." + newDateStr);
        return newDateStr;
    }


    /**
     * Sent after each database change made from a row.
     */
    private void sendUserActionBroadcast(){

        Log.e("BC_","SENT");
        if(context!=null)
            context.sendBroadcast(new Intent("com.linksaver.USER_ACTION"));
    }

    /**
     * Builds the overflow menu for one row; position is captured, so each choice acts on the entry
     * at that index of items when clicked.
     */
    private void showPopupMenu(ImageView dotLayout, final int position) {


        popupMenu = new PopupMenu(context, dotLayout);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.link_list, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_open:
                        SharedPreferences.Editor editor = context.getSharedPreferences("save_Link", Context.MODE_PRIVATE).edit();
                        // Same steps as tapping the link text in getView.
                        editor.putString("Link", items.get(position).getLink());
                         editor.apply();
                         MainActivity.viewPager.setCurrentItem(1);
                        break;

                    case R.id.nav_openwith:
                        // Hands the link to whichever app handles ACTION_VIEW for its URI.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).getLink()));
                        context.startActivity(browserIntent);
                        break;

                }
                // Returning true marks every menu item as handled.
                return true;
            }

        });


        popupMenu.show();

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        if (items == null) {
            return 0;
        }
        return items.size();
    }


    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                ArrayList<LinkItem> arrayList = new ArrayList<LinkItem>();


                // The full list is copied once, on the first filtering; later runs search that
                // copy, so entries added to items afterwards are not searched.
                if (unfilteredItems == null) {
                    unfilteredItems = new ArrayList<LinkItem>(items);
                }
               
                // An empty query restores the whole copied list.
                if (constraint == null || constraint.length() == 0) {
                    filterResults.count = unfilteredItems.size();
                    filterResults.values = unfilteredItems;

                } else {

                    String filterPattern = constraint.toString().toLowerCase();

                    for (int i = 0; i < unfilteredItems.size(); i++) {


                        String title = unfilteredItems.get(i).title.toLowerCase();


                        // Matching is a case-insensitive prefix test on the title: "go" matches
                        // "Golf notes" but not "Mini golf".
                        if (title.startsWith(filterPattern)) {
                            // Each match is a new LinkItem, so the shown objects are separate from
                            // those in unfilteredItems.
                            LinkItem copy = new LinkItem(unfilteredItems.get(i).link,unfilteredItems.get(i).time, unfilteredItems.get(i).title);
                            arrayList.add(copy);
                        }

                    }

                    filterResults.count = arrayList.size();
                    filterResults.values = arrayList;

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The shown list becomes the filter result; for an empty query it is
                // unfilteredItems itself.
                items = (ArrayList<LinkItem>) filterResults.values;

                // Refresh the list with the filtered data.
                notifyDataSetChanged();
            }
        };

    }


    @SuppressLint({"SdCardPath", "ViewHolder", "SetTextI18n", "ClickableViewAccessibility"})
    @Override
    public View getView (final int position, View convertView, ViewGroup parent){


        final ViewHolder viewHolder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout parameters of the row's root are not applied.
            convertView = inflater.inflate(layoutId, null);
            viewHolder = new ViewHolder();

            mainActivity = new MainActivity();

            viewHolder.copyButton = convertView.findViewById(R.id.copy);
            viewHolder.deleteButton = convertView.findViewById(R.id.delete);
            viewHolder.shareButton = convertView.findViewById(R.id.share);
            viewHolder.linkText = convertView.findViewById(R.id.text_view_link);
            viewHolder.timeText = convertView.findViewById(R.id.text_view_time);
            viewHolder.dotsButton = convertView.findViewById(R.id.layout_dots);
            viewHolder.titleEdit = convertView.findViewById(R.id.et_title);
            viewHolder.updateButton = convertView.findViewById(R.id.btn_update);
            viewHolder.editIcon = convertView.findViewById(R.id.img_edit);



            // The holder is stored on the row so that recycled views skip the findViewById
            // lookups.
            convertView.setTag(viewHolder);


        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }




        // Values are read for this position on every bind, and the listeners below are set again
        // each time, so a recycled row acts on its current item.
        final String link = items.get(position).getLink();
        String time = items.get(position).getTime();
        String title = items.get(position).getTitle();


        // INVISIBLE keeps the menu's space in the row, so rows line up whether or not the link is
        // a valid URL.
        if (!URLUtil.isValidUrl(link)) {
             viewHolder.dotsButton.setVisibility(View.INVISIBLE);
         } else {
             viewHolder.dotsButton.setVisibility(View.VISIBLE);
         }


        viewHolder.linkText.setLinkTextColor(Color.BLUE);


        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The edit field's focus decides the mode: the first click enables it, focuses it,
                // shows the keyboard and swaps in the tick icon; a click while it is focused saves
                // the trimmed title for this link and disables it again. If focus moves elsewhere
                // in between, the next click enters edit mode again without saving.
                if (viewHolder.titleEdit.isFocused()) {

                    // The entry is matched by link, so the title goes to the stored entry with
                    // this exact link.
                    linkDatabase.updateTitle(viewHolder.titleEdit.getText().toString().trim(), link);
                    sendUserActionBroadcast();
                    viewHolder.editIcon.setImageResource(R.drawable.edit);
                    viewHolder.titleEdit.setEnabled(false);

                } else {

                    viewHolder.titleEdit.setEnabled(true);
                    // Places the cursor after the existing title.
                    viewHolder.titleEdit.setSelection(viewHolder.titleEdit.getText().length());
                    viewHolder.titleEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(viewHolder.titleEdit, InputMethodManager.SHOW_IMPLICIT);
                    viewHolder.editIcon.setImageResource(R.drawable.ic_tickkk);
                }

            }
        });



        viewHolder.dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showPopupMenu(viewHolder.dotsButton, position);

            }
        });


        viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, items.get(position).getLink(), Toast.LENGTH_SHORT).show();
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Setting the clip also fires clipboard listeners such as the one NewFileDetection
                // registers.
                ClipData clipData = ClipData.newPlainText(Intent.EXTRA_TEXT, items.get(position).getLink());
                clipboardManager.setPrimaryClip(clipData);

            }


        });



        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes by link; items is not changed here, so the row stays until the list is
                // replaced.
                linkDatabase.deleteLink(items.get(position).getLink());
                sendUserActionBroadcast();
            }
        });


        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started without a chooser, so the system resolves it among apps that accept
                // plain-text ACTION_SEND.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, items.get(position).getLink());
                sharingIntent.setType("text/plain");
                context.startActivity(sharingIntent);

            }
        });


        viewHolder.linkText.setText(link);

        viewHolder.titleEdit.setText(title);
        try {
            // The raw time is shown when formatDate throws, for example on a string that does not
            // match its input pattern.
            viewHolder.timeText.setText(formatDate(time));
        } catch (Exception e) {
            viewHolder.timeText.setText(time);
        }


        // The touch listener only recolors and returns false, so the click listener below still
        // fires.
        viewHolder.linkText.setOnTouchListener(new TextTouchHighlighter());

        viewHolder.linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = context.getSharedPreferences("save_Link", Context.MODE_PRIVATE).edit();
                editor.putString("Link", items.get(position).getLink());
                editor.apply();
                MainActivity.viewPager.setCurrentItem(1);
            }
        });

        return convertView;
    }




    /**
     * Views of one row, found once at inflation and kept as the row's tag.
     */
    class ViewHolder {
        Button copyButton, deleteButton, shareButton;
        TextView linkText, timeText;
        ImageView dotsButton, editIcon;
        EditText titleEdit;
        LinearLayout updateButton;

    }


    // highlights the link text while it is pressed
    public class TextTouchHighlighter implements View.OnTouchListener {
        /**
         * Sets the pressed color on ACTION_DOWN and restores the normal color on ACTION_UP or
         * ACTION_CANCEL, so a drag off the text also resets it; returning false leaves the event
         * to the view's click handling.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    ((TextView) v).setTextColor(ContextCompat.getColor(context, R.color.color_Tab_Selected));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((TextView) v).setTextColor(ContextCompat.getColor(context, R.color.Color_Radio_btn));
                    break;
            }
            return false;
        }
    }


}
