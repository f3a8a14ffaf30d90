/*
 * Two background tasks start when the view is created: AsyncCopyPdfs copies each file of the asset
 * folder to external storage, and an anonymous task builds the sorted labels shown through
 * PDFListAdapter. A tap turns a label back into a file name and hands the external copy to a PDF
 * viewer with an ACTION_VIEW intent. folderName and context are set in onCreateView, and both
 * tasks and the click handler depend on that having run first.
 */
package com.dordalia.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordalia.R;
import com.dordalia.adapters.PDFListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the PDFs of one asset folder, named by the "key" argument, and opens them from a copy
 * under DordaLia/<folder> on external storage.
 */
public class PdfGuideListFragment extends Fragment {
	private FragmentActivity context;
	private ListView mPDfListView;
	private String folderName;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The arguments must contain "key". If they don't, getString returns null and the toString
		// call throws.
		folderName = getArguments().getString("key").toString();
		context = getActivity();
		return inflater.inflate(R.layout.pdf_list_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			new AsyncCopyPdfs().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView mTitle = (TextView)view.findViewById(R.id.title);
		mTitle.setText(getString(R.string.engineeringandtechinalguide));
		mPDfListView 	= (ListView)view.findViewById(R.id.listViewId);
		mPDfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The item is cast to String, so the adapter's getItem must return the label
					// it was built from.
					String mPdfName = (String)parent.getAdapter().getItem(position);
					mPdfName += ".pdf";
					System.out.println(mPdfName);
					readPdfFile(mPdfName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			new AsyncTask<Void, Void, ArrayList<String>>() {
				private ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setTitle("");
					progressDialog.setMessage("Loading...");
					progressDialog.show();
				}
				@Override
				protected ArrayList<String> doInBackground(Void... params) {
					return listAssetFiles();
				}
				@Override
				protected void onPostExecute(ArrayList<String> result) {
					super.onPostExecute(result);
					// The dialog is dismissed before the adapter is set. onCancelled dismisses it
					// as well, so a cancelled load does not leave it showing.
					progressDialog.dismiss();
					setupCustomLists(result);
				}
				@Override
				protected void onCancelled() {
					super.onCancelled();
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupCustomLists(ArrayList<String> arrayList) {
		PDFListAdapter mPdfListAdapter = new PDFListAdapter(context, arrayList);
		mPDfListView.setAdapter(mPdfListAdapter);
	}
	
	/**
	 * If listing fails partway, the labels gathered so far are still sorted and returned; if list
	 * itself throws, the result is empty.
	 */
	private ArrayList<String> listAssetFiles() {
		ArrayList<String> pdfBeansList = new ArrayList<String>();
		try {
			String[] list = context.getAssets().list(folderName);
			// Each label is the name up to its last dot, and a tap reopens it by appending
			// ".pdf". So "Pump Guide.pdf" and "Rev.2.pdf" both map back correctly. A name with no
			// dot is skipped.
			for (String path : list) {
				int p = path.lastIndexOf('.');
				if (p < 0) {
					continue;
				}
				path = path.substring(0, p);
				pdfBeansList.add(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sorting uses natural String order, which is case-sensitive, so "Zeta" comes before
		// "alpha".
		Collections.sort(pdfBeansList);
		return pdfBeansList;
	}
	
	private void readPdfFile(String mPdfName) {
		try {
			String mExportPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			System.out.println("--------mExportPath= "+mExportPath+"--------");
			// This path must match the one AsyncCopyPdfs writes to, external storage root +
			// /DordaLia/ + folderName + / + file name, or the viewer gets a file that does not
			// exist.
			File pdfFile = new File(mExportPath+"/DordaLia/"+folderName+"/"+mPdfName);
			System.out.println("--------pdfFile= "+pdfFile+"--------");
			Uri path = Uri.fromFile(pdfFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class AsyncCopyPdfs extends AsyncTask<Void, Void, Void> {
		
		/**
		 * These fields are initialized when the task is constructed in onViewCreated, after
		 * folderName has been set.
		 */
		String mExportPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File mFolder = new File(mExportPath + "/DordaLia/" + folderName);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The folder is created in onPreExecute on the UI thread, which runs before
			// doInBackground copies into it.
			if (mFolder != null && !mFolder.exists()) {
				mFolder.mkdirs();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			CopyAssets();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		private void CopyAssets() {

			AssetManager assetManager = context.getAssets();

			System.out.println("Tilll here-------------");

			// Starting from an empty array means a failed listing skips the loop instead of
			// hitting a null.
			String[] files = new String[0];
			try {
				Log.e("folderName  ", folderName);

				files = assetManager.list(folderName);
			} catch (IOException e) {
				Log.e("ex ", e.getMessage());
			}
			if (files.length > 0) {
				for (String filename : files) {

					System.out.println("File name => " + mExportPath+ filename);

						InputStream in = null;
						OutputStream out = null;
						// Each file is copied on its own: a failure is logged and the loop goes
						// on. FileOutputStream replaces any earlier copy with the same name.
						try {
							in = assetManager.open(folderName + "/" + filename);

							out = new FileOutputStream(mFolder + "/"+ filename);

							copyFile(in, out);
							out.flush();

						} catch (Exception e2) {
							Log.e("tag", e2.getMessage());
						} finally {
							try {
								if (in != null)
									in.close();
								if (out != null)
									out.close();
							} catch (IOException e3) {
								e3.printStackTrace();
							}
						}

				}
			}
		}

		private void copyFile(InputStream in, OutputStream out)
				throws IOException {
			// Copies in 1 KB chunks and writes only the bytes actually read, so a 2500-byte file
			// is written as 1024, 1024 and 452 bytes.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}
}
