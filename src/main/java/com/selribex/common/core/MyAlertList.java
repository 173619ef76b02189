/*
 * Shows a dialog list of id/name pairs, taken either from the arguments or from a country string
 * array, and reports the chosen entry to a registered listener. onCreateDialog reads the
 * arguments, builds items, an id lookup map and a display copy filteredItems, then inflates the
 * search layout and attaches MyAdapter, which always draws from filteredItems. When filtering is
 * enabled, text typed in the search box is delayed through handler and filterRunnable, whose
 * Filter rebuilds filteredItems and refreshes the list. A tap passes the entry's id and name to
 * MyAlertListOnListClick and dismisses the dialog; setListener must be called first for the tap to
 * be reported.
 */
package com.selribex.common.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.MyLog;
import com.selribex.common.model.BasicData;

import java.util.ArrayList;
import java.util.HashMap;

public class MyAlertList extends DialogFragment
{
    /**
     * Values of the "theme" argument; they decide where the entries come from and, for COUNTRIES,
     * give each row a flag picture.
     */
    public static final int CUSTOM = 0x1000;
    public static final int COUNTRIES = 0x1001;

    /**
     * Each callback receives the dialog's alertID, so one listener can tell several dialogs apart.
     */
    public interface MyAlertListListener
    {
        void MyAlertListOnListClick(int alertId, String returnId, String returnValue);
        void MyAlertListOnMultipleListSet(int alertId,  ArrayList<BasicData> list);
    }

    /**
     * May stay null, in which case a tap only dismisses the dialog.
     */
    private MyAlertListListener listener;
    /**
     * Full entry list in argument or array order; every search runs over this list, never over
     * filteredItems.
     */
    private ArrayList<BasicData> items;
    private HashMap<String, BasicData> itemsById;
    /**
     * Entries currently shown; a position reported by the ListView indexes into this list.
     */
    private ArrayList<BasicData> filteredItems;
    private int theme;
    private int alertId;
    private EditText searchBox;
    private boolean filterEnabled = false;
    private boolean multipleSelection = false;
    /**
     * Ids of checked entries, taken from the "selected" argument; only read or changed when
     * multipleSelection is true.
     */
    private ArrayList<String> selectedIds;
    private AlertDialog dialog;

    public MyAlertList()
    {
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                if (listener != null)
                {
                    listener.MyAlertListOnListClick(alertId, items.get(which).id, items.get(which).name);
                }

                getDialog().dismiss();
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments must be set before the dialog is built; "alertID" and "theme" read as 0 when
        // missing, and items is only built for the two theme constants, so theme must be one of
        // them.
        Bundle args = getArguments();

        filterEnabled = args.getBoolean("filter", false);
        alertId = args.getInt("alertID");
        theme = args.getInt("theme");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtils.getIDStyle("AlertDialogCustom", getActivity()));
        builder.setTitle(null);

        if (theme == CUSTOM)
        {
            String[] ids = args.getStringArray("ids");
            String[] names = args.getStringArray("names");

            CharSequence[] strCS = new CharSequence[names.length];

            items = new ArrayList<>();
            // ids and names are parallel arrays: entry i pairs ids[i] with names[i], so names
            // needs at least as many elements as ids.
            for (int i = 0; i < ids.length; i++)
            {
                strCS[i] = names[i];
                items.add(new BasicData(ids[i], names[i]));
            }
        }
        else if (theme == COUNTRIES)
        {
            String[] countriesList = getResources().getStringArray(AppUtils.getIDArray("ARRAY_COUNTRIES", getActivity()));
            CharSequence[] strCS = new CharSequence[countriesList.length];

            items = new ArrayList<>();
            int index = 0;

            for (String s : countriesList)
            {
                // Each array entry holds an id and a name split at the first '|', so "FR|France"
                // gives id "FR" and name "France"; the limit of 2 keeps any later '|' inside the
                // name, and an entry without '|' has no tmp[1].
                String[] tmp = s.split("\\|", 2);

                strCS[index] = tmp[1];
                items.add(new BasicData(tmp[0], tmp[1]));
                index++;
            }
        }

        selectedIds = args.getStringArrayList("selected");

        // filteredItems starts as a separate copy of items and is replaced whenever a search
        // publishes its results.
        filteredItems = (ArrayList<BasicData>) items.clone();

        itemsById = new HashMap<>();
        // If two entries share an id, the later one wins in this map.
        for (BasicData basicData : items) itemsById.put(basicData.id, basicData);

        View alertLayout = getActivity().getLayoutInflater().inflate(AppUtils.getIDLayout("alert_custom_search",getActivity()), null);


        ListView lv = (ListView) alertLayout.findViewById(AppUtils.getID("list", getActivity()));

        MyAdapter myAdapter = new MyAdapter();
        lv.setAdapter(myAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {


                if (multipleSelection)
                {
                    ViewHolder holder = (ViewHolder)view.getTag();
                    if (!holder.checkBox.isChecked())
                    {
                        holder.checkBox.setChecked(false);
                        selectedIds.remove((String) view.getTag());
                    }
                    else
                    {
                        holder.checkBox.setChecked(true);
                        selectedIds.add((String) view.getTag());
                    }
                }
                else
                {
                    if (listener != null)
                    {
                        // With filtering off, filteredItems is never replaced and holds the same
                        // entries in the same order as items, so a position means the same in
                        // both; with it on, only filteredItems matches what is on screen.
                        if (!filterEnabled)
                        {
                            listener.MyAlertListOnListClick(alertId, items.get(position).id, items.get(position).name);
                        }
                        else
                        {
                            listener.MyAlertListOnListClick(alertId, filteredItems.get(position).id, filteredItems.get(position).name);
                        }
                    }

                    // A single tap both reports the entry and closes the dialog.
                    getDialog().dismiss();
                }
            }
        });


        // Sizes the magnifier icon to 60% of the top bar height; for example, a 100 px bar gives a
        // 60 px square.
        LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams) alertLayout.findViewById(AppUtils.getID("btMagnifier", getActivity())).getLayoutParams();
        layParams.width = (int)(AppSettings.topBarHeight*0.6);
        layParams.height = (int)(AppSettings.topBarHeight*0.6);

        searchBox = (EditText) alertLayout.findViewById(AppUtils.getID("searchBox",getActivity()));
        searchBox.setTypeface(AppSettings.fontRegular);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        if(!filterEnabled)
        {
            // Hiding the parent too removes the whole search row, not only the text field.
            searchBox.setVisibility(View.GONE);
            ((View) searchBox.getParent()).setVisibility(View.GONE);
        }
        else
        {
            searchBox.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // filter only once typing has paused for 500 ms
                    filterText = editable.toString();
                    // Removing the pending run first makes each keystroke restart the 500 ms wait,
                    // so typing "fra" quickly starts one filter pass for "fra" rather than three.
                    handler.removeCallbacks(filterRunnable);
                    handler.postDelayed(filterRunnable, 500);
                }
            });
        }

        // this is set the view from XML inside AlertDialog
        builder.setView(alertLayout);


        dialog = builder.create();
        return dialog;
    }


    public void setListener(MyAlertListListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onDestroyView()
    {
        // Drops a search still waiting in handler, so filterRunnable does not look up the list in
        // a dialog whose view is gone.
        handler.removeCallbacks(filterRunnable);
        super.onDestroyView();
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Latest search text; written on each text change and read only when filterRunnable runs.
     */
    private String filterText;
    /**
     * Finds the adapter through the dialog's list view on every run, so it relies on
     * onCreateDialog having set dialog. Filter.filter then runs performFiltering in the background
     * and publishResults on the UI thread.
     */
    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            ((MyAdapter)((ListView)dialog.findViewById(AppUtils.getID("list",getActivity()))).getAdapter()).getFilter().filter(filterText);
        }
    };

    /**
     * Count, items and rows all follow filteredItems, so replacing that list and calling
     * notifyDataSetChanged is all a search needs to change the display.
     */
    public class MyAdapter extends BaseAdapter
    {
        /**
         * Created lazily in getFilter and then reused, so successive searches go through the same
         * Filter instance.
         */
        Filter filter;



        public int getCount()
        {
            return filteredItems.size();
        }



        public Filter getFilter()
        {
            if(filter==null)
            {
                filter=new Filter()
                {

                    @Override
                    protected FilterResults performFiltering(CharSequence constraint)
                    {
                        FilterResults results = new FilterResults();

                        // Runs off the UI thread, so matches go into a new list and the list the
                        // adapter is showing is only replaced in publishResults.
                        ArrayList<BasicData> result = new ArrayList<>();

                        if(constraint!=null && constraint.length()!=0)
                        {

                            // Case-insensitive substring match on the name: the constraint "an"
                            // keeps "France" and "Japan" but not "Peru".
                            for(int i=0;i<items.size();i++)
                            {
                                BasicData item = items.get(i);
                                if(item.name.toUpperCase().contains(constraint.toString().toUpperCase()))
                                    result.add(item);
                            }

                            results.values = result;
                            results.count = result.size();
                        }
                        else
                        {
                            // A null or empty search restores every entry as a fresh copy of
                            // items.
                            result = (ArrayList<BasicData>) items.clone();

                            results.values = result;
                            results.count = result.size();
                        }

                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results)
                    {
                        // Swapping the reference here, on the UI thread, keeps getCount and
                        // getItem in step with what the list draws.
                        filteredItems =(ArrayList<BasicData>) results.values;

                        ((BaseAdapter)((ListView)dialog.findViewById(AppUtils.getID("list",getActivity()))).getAdapter()).notifyDataSetChanged();
                    }
                };
            }

            return filter;
        }

        public Object getItem(int position)
        {
            return filteredItems.get(position);
        }

        public long getItemId(int position)
        {
            // The row id is just the position, so it changes with each search.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            BasicData data = (BasicData) getItem(position);

            // A new row inflates the layout for the current mode and caches its views in a
            // ViewHolder, while a recycled row only rebinds its text, flag and check state. theme
            // and multipleSelection do not change while the list is shown, so a recycled row
            // always has the layout this mode needs.
            if (convertView == null)
            {

                if(theme == COUNTRIES)
                {
                    convertView = LayoutInflater.from(getActivity()).inflate(AppUtils.getIDLayout("alert_single_row_pic", getActivity()), null);
                }
                else if(multipleSelection)
                {
                    convertView = LayoutInflater.from(getActivity()).inflate(AppUtils.getIDLayout("alert_multiple_row", getActivity()), null);
                }
                else
                {
                    convertView = LayoutInflater.from(getActivity()).inflate(AppUtils.getIDLayout("alert_single_row", getActivity()), null);
                }

                final ViewHolder holder = new ViewHolder();

                holder.text = (TextView) convertView.findViewById(AppUtils.getID("txt", getActivity()));
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
                holder.text.setText(data.name);
                // Rows are at least 100 px tall, scaled by appScale.
                holder.text.setMinHeight((int)(100 * AppSettings.appScale));
                holder.text.setTypeface(AppSettings.fontRegular);
                holder.text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);


                if(theme == COUNTRIES)
                {
                    holder.picture = (PorterShapeImageView) convertView.findViewById(AppUtils.getID("pic", getActivity()));
                    LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)holder.picture.getLayoutParams();
                    ll.width = (int)(100 * AppSettings.appScale);
                    ll.height = (int)(84 * AppSettings.appScale);

                    // Cleared first, so the picture stays empty when no drawable is found for the
                    // id.
                    holder.picture.setImageDrawable(null);

                    MyLog.d("flag_" + data.id.toLowerCase());

                    // The drawable name is "flag_" plus the lower-cased id, so id "FR" looks up
                    // flag_fr; a resolved id of 0 leaves the image unset.
                    if(AppUtils.getIDDrawable("flag_" + data.id.toLowerCase(),getActivity()) != 0)
                        holder.picture.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("flag_" + data.id.toLowerCase(), getActivity())));
                }

                if (multipleSelection)
                {
                    holder.checkBox = (CheckBox) convertView.findViewById(AppUtils.getID("checkbox", getActivity()));
                    FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)holder.checkBox.getLayoutParams();
                    fl.width = (int)(80 * AppSettings.appScale);
                    fl.height = (int)(80 * AppSettings.appScale);

                    // The check state comes from selectedIds rather than the view, so a row
                    // recycled from another entry shows the right state.
                    if(selectedIds.contains(data.id))
                    {
                        holder.checkBox.setChecked(true);
                    }
                    else
                    {
                        holder.checkBox.setChecked(false);
                    }

                    // The listener is made once per inflated row, so it reads the entry id from
                    // the checkbox tag, which each bind updates, instead of keeping data. When
                    // onClick runs the checkbox has already toggled, so isChecked gives the new
                    // state: unchecked removes the id and checked adds it.
                    holder.checkBox.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View checkbox)
                        {
                            CheckBox cb = (CheckBox)checkbox;

                            if (!cb.isChecked())
                            {
                                cb.setChecked(false);
                                selectedIds.remove((String) checkbox.getTag());
                            }
                            else
                            {
                                cb.setChecked(true);
                                selectedIds.add((String) checkbox.getTag());
                            }
                        }
                    });

                    holder.checkBox.setTag(data.id);
                }

                holder.id = data.id;

                convertView.setTag(holder);
            }
            else
            {

                ViewHolder holder = (ViewHolder) convertView.getTag();

                if (multipleSelection)
                {
                    if(selectedIds.contains(data.id))
                    {
                        holder.checkBox.setChecked(true);
                    }
                    else
                    {
                        holder.checkBox.setChecked(false);
                    }

                    holder.checkBox.setTag(data.id);
                }

                holder.text.setText(data.name);
                holder.id = data.id;

                if(theme  == COUNTRIES)
                {
                    // Cleared before the lookup, so a recycled row never keeps the previous
                    // country's flag.
                    holder.picture.setImageDrawable(null);

                    if(AppUtils.getIDDrawable("flag_" + data.id.toLowerCase(),getActivity()) != 0)
                        holder.picture.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("flag_" + data.id.toLowerCase(), getActivity())));
                }
            }

            return convertView;
        }
    }

    /**
     * Caches a row's views and entry id in the row's tag, so rebinding skips findViewById;
     * checkBox and picture are only filled in the modes that use them.
     */
    private static class ViewHolder
    {
        public String id;
        public TextView text;
        public CheckBox checkBox;
        public PorterShapeImageView picture;
    }
}
