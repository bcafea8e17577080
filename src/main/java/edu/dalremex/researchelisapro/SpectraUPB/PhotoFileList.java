/*
 * Shows photo files in a list, one row per name with its type and a small thumbnail, and tracks
 * which rows the user has selected. The constructor turns each path entry into a full path by
 * appending the matching name, and getView and getSelectedPaths read those full paths. Selection
 * is an ordered list of row positions: getView uses it to tint rows, and the selected getters map
 * it back to names and paths.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class PhotoFileList extends ArrayAdapter<String> {
    private final Activity context;
    private String[] names;
    private String[] pathPhotos;
    private String[] types;
    private ArrayList<Integer> listSelected;
    SparseBooleanArray mSelectedItemsIds;

    public PhotoFileList(Activity context, String[] name, String[] pathPhotos, String[] types) {
        super(context, R.layout.list_single, name);
        this.context = context;
        this.names = name;
        this.pathPhotos = pathPhotos;
        this.types = types;
        this.listSelected = new ArrayList<>();

        mSelectedItemsIds = new SparseBooleanArray();

        // Appends in place to the caller's array, since pathPhotos is the same reference; name
        // must be at least as long as pathPhotos.
        for(int i = 0; i < pathPhotos.length; i++) this.pathPhotos[i] += name[i];
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            LayoutInflater inflater = context.getLayoutInflater();

            // Inflates a new row on every call instead of reusing the passed view, then scales
            // each thumbnail to a fixed 100 by 20.
            View rowView = inflater.inflate(R.layout.list_single, null, true);

            if (listSelected.contains(position))
                rowView.setBackgroundColor(Color.rgb(204,230,255));
            else
                rowView.setBackgroundColor(Color.TRANSPARENT);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.txtName);
            TextView txtType  = (TextView) rowView.findViewById(R.id.txtType);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

            txtTitle.setText("Name: " + names[position]);
            txtType.setText("Type: " + types[position]);
            File imgFile = new  File(pathPhotos[position]);
            // A file that does not decode as an image gets the placeholder too.
            Bitmap myBitmap = imgFile.exists() ? BitmapFactory.decodeFile(pathPhotos[position]) : null;

            if(myBitmap != null){
                Bitmap resultBitmap = Bitmap.createScaledBitmap(myBitmap, 100, 20, false);
                imageView.setImageBitmap(resultBitmap);
                myBitmap.recycle();
            }else
                imageView.setImageResource(R.drawable.autofocus_icon);

            return rowView;
        }catch(Exception e){
            return null;
        }
    }

    public String getNamePhotoIndex(int index){
        return this.names[index];
    }
    public String getCompletePathIndex(int index) {return this.pathPhotos[index]; }
    public String getTypeIndex(int index) { return this.types[index]; }

    /**
     * There is no duplicate check, so an index added twice shows up twice in the selected getters
     * until it is unset twice.
     */
    public void setSelected(int index){ this.listSelected.add(index); }
    /**
     * Boxing to Integer makes this call remove(Object), which drops the first matching position,
     * rather than remove(int), which would remove by list slot.
     */
    public void unsetSelected(int index) { this.listSelected.remove(new Integer(index)); }
    public boolean isSelectedPosition(int index) { return this.listSelected.contains(new Integer(index)); }
    public int getSizeOfSelected(){ return this.listSelected.size(); }

    /**
     * Names come out in the order the rows were selected, not in list order.
     */
    public String[] getSelectedNames(){
        String[] names = new String[this.listSelected.size()];

        for(int i = 0; i < this.listSelected.size(); i++)
            names[i] = this.names[this.listSelected.get(i)];

        return names;
    }

    public String[] getSelectedPaths() {
        String[] names = new String[this.listSelected.size()];

        for(int i = 0; i < this.listSelected.size(); i++){
            names[i] = this.pathPhotos[this.listSelected.get(i)];
        }
        return names;
    }

    public int sizeSelected(){
        return this.listSelected.size();
    }
}
