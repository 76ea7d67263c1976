/*
 * Shows a one-column list of map items loaded from JSON stored in shared preferences, either one
 * named list or all favorites, with a favorite toggle and a lock on some rows. The fragment builds
 * a ContentAdapter from its "name" argument. The adapter fixes its list and count at construction,
 * and onBindViewHolder copies each item into a ViewHolder whose click listeners act on that item.
 * Favorites are kept in the database read through DBReader, and unlocks in the "COINS"
 * preferences. The static activity field lets the static ViewHolder listeners ask MainActivity to
 * rebuild its pages after a change.
 */
package com.solritix.guns.mods.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solritix.guns.mods.R;
import com.solritix.guns.mods.activity.MainActivity;
import com.solritix.guns.mods.activity.ModOrMapDetailActivity;
import com.solritix.guns.mods.ads.AdmobAdsHelper;
import com.solritix.guns.mods.dataBase.DBReader;
import com.solritix.guns.mods.items.MapItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ModsMapsFragment extends Fragment {

    /**
     * Static so that the static nested ViewHolder listeners can reach it. It is set on each
     * onCreateView and may be cleared in onDestroy, so code using it must expect it can be null.
     */
    public static MainActivity activity;
    private String name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.recycler_view, container, false);
        // The "name" argument picks the preferences key to list, and the value "favorite" switches
        // the adapter to the merged favorites view; arguments must be set before the fragment
        // creates its view.
        name = getArguments().getString("name");
        ContentAdapter contentAdapter = new ContentAdapter(recyclerView.getContext(), name);
        recyclerView.setAdapter(contentAdapter);
        recyclerView.setHasFixedSize(true);
        // A grid with a span count of 1 lays the rows out as a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Assigned on every view creation, so the static field follows the newest MainActivity.
        activity = (MainActivity) getActivity();
        return recyclerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release the activity, unless a newer one (e.g. after a rotation) already took its place
        if (activity == getActivity()) activity = null;
    }

    /**
     * Holds a snapshot: the list and itemCount are fixed in the constructor and nothing here
     * reloads them, so new data needs a new adapter.
     */
    public static class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Favorite ids are read once at construction; binding uses them to pick the heart icon and
         * to lift the lock.
         */
        String[] favoriteIds;
        private Type itemsListType = new TypeToken<ArrayList<MapItem>>() {
        }.getType();
        private ArrayList<MapItem> mapItemArrayList = new ArrayList<MapItem>();
        private int itemCount;
        /**
         * The "COINS" preferences, where an unlocked item is stored as true under "POSITION" plus
         * its id.
         */
        SharedPreferences sharedPreferences;


        public ContentAdapter(Context context, String name) {
            DBReader reader = new DBReader(context);
            favoriteIds = reader.viewFavoriteModsAndMaps();
            // Any name other than "favorite" is a key in the "mapDetails" preferences whose value
            // is a JSON array of MapItem, which Gson turns into the list directly.
            if (!name.equals("favorite")) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("mapDetails", Context.MODE_PRIVATE);
                String json = sharedPreferences.getString(name, null);
                Gson gson = new Gson();
                mapItemArrayList = gson.fromJson(json, itemsListType);
            } else {
                SharedPreferences sharedPreferences = context.getSharedPreferences("mapDetails", Context.MODE_PRIVATE);
                // Favorites mode merges the lists stored under "mapDetails" and "mapDetails2" and
                // keeps only items whose id is among the favorite ids, in stored order. The inner
                // break stops an item from being added twice when an id repeats in favoriteIds.
                String json = sharedPreferences.getString("mapDetails", null);
                Gson gson = new Gson();
                ArrayList<MapItem> arrayList = gson.fromJson(json, itemsListType);
                String json2 = sharedPreferences.getString("mapDetails2", null);
                ArrayList<MapItem> arrayList2 = gson.fromJson(json2, itemsListType);
                // The second list may be absent, in which case only the first is scanned.
                if (arrayList2 != null)
                    arrayList.addAll(arrayList2);
                for (MapItem item : arrayList) {
                    for (String favoriteId : favoriteIds) {
                        if (item.getId().equals(favoriteId)) {
                            mapItemArrayList.add(item);
                            break;
                        }
                    }
                }
            }
            // Cached count; getItemCount reports this value even if mapItemArrayList later
            // changes.
            itemCount = mapItemArrayList.size();
            sharedPreferences = context.getSharedPreferences("COINS", Context.MODE_PRIVATE);

        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Picasso.with(holder.modImageView.getContext())
                    .load("http://" + holder.modImageView.getContext().getResources().getString(R.string.ip_server) +
                            "/ftp/addons/" + mapItemArrayList.get(position).getId() + "/" + mapItemArrayList.get(position).getImagesLinks().get(0))
                    .into(holder.modImageView);
            holder.title.setText(mapItemArrayList.get(position).getTitleName());
            holder.description.setText(mapItemArrayList.get(position).getTextDescription());
            // The holder keeps the bound item because its click listeners are set once in the
            // ViewHolder constructor and must act on whatever item the recycled row now shows.
            holder.details = mapItemArrayList.get(position);
            // Reset to the plain heart first, since a recycled holder may still show red from its
            // previous item. The lock test that follows uses zero-based positions, so rows 3, 7,
            // 11 and so on are the candidates.
            holder.favButton.setImageResource(R.drawable.heart_for_card);
            // Every fourth item stays locked until unlocked through a rewarded video
            if ((position + 1) % 4 == 0 &&
                    !sharedPreferences.getBoolean("POSITION" + mapItemArrayList.get(position).getId(), false))
                holder.closed.setVisibility(View.VISIBLE);
            else holder.closed.setVisibility(View.INVISIBLE);
            // A favorite always gets the red heart and its lock hidden, overriding the lock
            // decision above.
            if (favoriteIds != null) {
                for (int i = 0; i < favoriteIds.length; i++) {
                    if (favoriteIds[i].equals(mapItemArrayList.get(position).getId())) {
                        holder.favButton.setImageResource(R.drawable.heart_red);
                        holder.closed.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            }

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }
    }


    /**
     * Each holder wires its listeners once, and they read details and closed at click time. The
     * lock overlay's visibility gates both the favorite toggle and opening the detail screen.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView modImageView;
        public TextView title;
        public ImageButton favButton;
        public TextView description;
        public MapItem details;
        public ImageView closed;

        public ViewHolder(LayoutInflater inflater, ViewGroup container) {

            super(inflater.inflate(R.layout.item_mod_map_for_frag, container, false));
            modImageView = itemView.findViewById(R.id.mod_map_image);
            favButton = itemView.findViewById(R.id.fav_image_button);
            title = itemView.findViewById(R.id.textTitle);
            description = itemView.findViewById(R.id.textDescription);
            closed = itemView.findViewById(R.id.closed);
            // Tapping the lock overlay offers a rewarded video, and the item opens only after the
            // reward is earned and the video is closed.
            closed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setTitle(view.getContext().getString(R.string.dialog_open_premium_item_title));
                    builder.setMessage(view.getContext().getString(R.string.dialog_open_premium_item_message));
                    builder.setPositiveButton(view.getContext().getString(R.string.dialog_open_premium_item_positive_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Without a loaded reward, the user only gets a toast and nothing is
                            // stored.
                            if (AdmobAdsHelper.rewardIsLoad) {
                                final Context context = view.getContext();
                                final SharedPreferences sharedPreferences = context.getSharedPreferences("COINS", Context.MODE_PRIVATE);

                                // The listener is installed right after requesting the video.
                                // AdmobAdsHelper.rewardedListener is a single static slot, so each
                                // unlock attempt replaces the previous listener.
                                AdmobAdsHelper.showRewardedVideo(context);
                                // A one-element array lets the anonymous listener flip a flag that
                                // onClosed later reads; a local boolean could not be reassigned
                                // from inside it.
                                final boolean[] rewarded = {false};
                                AdmobAdsHelper.rewardedListener = new AdmobAdsHelper.RewardedListener() {
                                    @Override
                                    public void onLoad() {

                                    }

                                    @Override
                                    public void onRewarded() {
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        // Persists the unlock under the same key that
                                        // onBindViewHolder checks, then asks the activity to
                                        // rebuild so the row shows as unlocked.
                                        editor.putBoolean("POSITION" + details.getId(), true);
                                        editor.apply();
                                        rewarded[0] = true;
                                        if (activity != null) activity.updateFragmentsInVPAdapter();
                                    }

                                    @Override
                                    public void onClosed() {
                                        // Closing the video without a reward leaves the item
                                        // locked and opens nothing.
                                        if (rewarded[0]) {
                                            Intent intent = new Intent(context, ModOrMapDetailActivity.class);
                                            Bundle bundle = new Bundle();
                                            // The item travels inside a nested Bundle stored under
                                            // the same key as the parcelable, so the detail screen
                                            // must read the Bundle extra first.
                                            bundle.putParcelable("details_map_mod", details);
                                            intent.putExtra("details_map_mod", bundle);
                                            context.startActivity(intent);
                                        }
                                    }
                                };
                            } else
                                Toast.makeText(view.getContext(), view.getContext().getString(R.string.toast_revarded_video_not_loaded), Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setNegativeButton(view.getContext().getString(R.string.dialog_open_primium_item_no_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on the heart are ignored while the row is locked.
                    if (closed.getVisibility() != View.VISIBLE) {
                        DBReader reader = new DBReader(view.getContext());
                        // Favorites are reread from the database on each tap rather than taken
                        // from the adapter's snapshot, so the toggle sees changes made since
                        // binding. A matching id is deleted, otherwise the id is added, and the
                        // heart icon is updated to match before the activity rebuilds its pages.
                        String[] favoritesIds = reader.viewFavoriteModsAndMaps();
                        for (int i = 0; i < favoritesIds.length; i++) {
                            if (favoritesIds[i].equals(details.getId())) {
                                reader.deleteModsAndMaps(details.getId());
                                ((ImageView) itemView.findViewById(R.id.fav_image_button)).setImageResource(R.drawable.heart_for_card);
                                activity.updateFragmentsInVPAdapter();
                                return;
                            }
                        }
                        ((ImageView) itemView.findViewById(R.id.fav_image_button)).setImageResource(R.drawable.heart_red);
                        reader.addModsAndMaps(details.getId());
                        activity.updateFragmentsInVPAdapter();
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (closed.getVisibility() != View.VISIBLE) {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, ModOrMapDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("details_map_mod", details);
                        intent.putExtra("details_map_mod", bundle);
                        context.startActivity(intent);
                        // The interstitial is requested after the detail activity has been
                        // started.
                        AdmobAdsHelper.showInterstitial(view.getContext());
                    }
                }
            });
        }
    }

}
