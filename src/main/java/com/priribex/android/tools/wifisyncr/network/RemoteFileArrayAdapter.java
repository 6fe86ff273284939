/*
 * Binds RemoteFile entries to list rows, each showing the entry's name and full path.
 */
package com.priribex.android.tools.wifisyncr.network;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.R;

import java.util.List;

public class RemoteFileArrayAdapter extends ArrayAdapter<RemoteFile> {

  private Context mContext;

  public RemoteFileArrayAdapter (Context context, int resource, int textViewResourceId, List<RemoteFile> objects) {
    super(context, resource, textViewResourceId, objects);
    this.mContext = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Reuses convertView when given and otherwise inflates the row layout itself, so the resource
    // ids passed to the constructor matter only to ArrayAdapter's own code. A null item leaves a
    // recycled row's text unchanged.
    RemoteFile remoteFile       = getItem(position);
    View view                   = convertView;
    TextView foldername;
    TextView url;
    
    if (view == null) {
        LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.networkexplorer_row, null);
    }
    
    if (remoteFile != null) {
      foldername = (TextView) view.findViewById(R.id.foldername);
      foldername.setText(remoteFile.getName());
        
      url = (TextView) view.findViewById(R.id.url);
      url.setText(remoteFile.getPath());
    }
    return view;
  }


}
