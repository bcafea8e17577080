/*
 * Adapts three parallel string arrays into list rows, each showing a name, an equation and
 * details, and tracks which row positions are marked selected. The adapter's row count comes from
 * the names array, so equations and details must be at least as long. Selection methods only
 * change the list and do not notify the adapter, so a row's highlight updates only when the view
 * is redrawn.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class EquationList extends ArrayAdapter<String> {
	private final Activity context;
	private String[] names;
	private String[] equations;
	private String[] details;
	/**
	 * Selected positions in the order they were marked.
	 */
	private ArrayList<Integer> listSelected;
	SparseBooleanArray mSelectedItemsIds;
	
	public EquationList(Activity context, String[] name, String[] equations, String[] details) {
		super(context,R.layout.list_single_equation,name);
		this.context 	= context;
		this.names		= name;
		this.equations	= equations;
		this.details	= details;
		listSelected	= new ArrayList<Integer>();
		mSelectedItemsIds = new SparseBooleanArray();
	}
	
	/**
	 * Inflates a new row on every call instead of reusing the passed view, and paints it light
	 * blue when its position is selected. Any exception, such as a position beyond the equations
	 * or details arrays, makes it return null.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		try {
			LayoutInflater inflater=context.getLayoutInflater();
			View rowView=inflater.inflate(R.layout.list_single_equation, null,true);
			
			if (listSelected.contains(position)) {
				rowView.setBackgroundColor(Color.rgb(204,230,255));
			}else {
				rowView.setBackgroundColor(Color.TRANSPARENT);
			}

			TextView txtName 		= (TextView) rowView.findViewById(R.id.txtName);
			TextView txtEquation 	= (TextView) rowView.findViewById(R.id.txtEquation);
			TextView txtDetails		= (TextView) rowView.findViewById(R.id.txtDetails);
			
			txtName.setText("Name: "+this.names[position]);
			txtEquation.setText("  "+this.equations[position]);
			txtDetails.setText("  "+this.details[position]);
			return rowView;
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getNameIndex(int position) {
		return this.names[position];
	}
	
	public String getEquation(int position) {
		return this.equations[position];
	}
	
	public String getDetailIndex(int position) {
		return this.details[position];
	}
	
	/**
	 * No duplicate check: marking a position twice stores it twice, and unsetSelected must then be
	 * called twice to clear it.
	 */
	public void setSelected(int position) {
		listSelected.add(position);
	}
	
	/**
	 * Boxing to Integer makes this call remove(Object), dropping the first matching position;
	 * remove(int) would instead delete by list index.
	 */
	public void unsetSelected(int position) {
		listSelected.remove(new Integer(position));
	}
	
	public boolean isSelectedPosition(int position) {
		return this.listSelected.contains(new Integer(position));
	}
	
	public int getSizeOfSelected() {
		return this.listSelected.size();
	}
	
	/**
	 * Names come back in selection order, not list order; e.g. selecting 3 then 1 yields names[3],
	 * names[1].
	 */
	public String[] getSelectedNames() {
		String[] selectedNames = new String[listSelected.size()];
		for (int i = 0; i < listSelected.size(); i++) {
			selectedNames[i] = this.names[listSelected.get(i)];
		}
		return selectedNames;
	}
	
	public int sizeSelected() {
		return this.listSelected.size();
	}
}
