/*
 * Shows a filterable list of documents of one type, taken from the "type" intent extra, and sends
 * each tap to the screen that fits the document's source and status. The search box, the status
 * and warehouse spinners and two date buttons each write their value into a field and call reload.
 * reload asks Store for at most 300 matching documents and hands them to DocAdapter.
 * Swipe-to-refresh runs Sync.syncAll and reloads once it reports back. The activity closes at once
 * if the type is missing or Permissions.hasDocument refuses it.
 */
package ru.welvivel.app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DocListActivity extends AppCompatActivity {
    private Store store;
    private SwipeRefreshLayout swipe;
    private DocAdapter adapter;
    private String type;
    private EditText search;
    private Spinner statusFilter, warehouseFilter; private Button dateFromBtn, dateToBtn;
    /**
     * Empty strings mean no status or warehouse filter; spinner position 0 sets them back to
     * empty.
     */
    private String statusValue = "";
    private String warehouseGuid = "";
    private String warehouseName = "";
    /**
     * Zero means the date bound is unset; only pickDate and the reset button change these.
     */
    private long fromMillis, toMillis;

    @Override protected void onCreate(Bundle s) {
        // finish() followed by return skips setContentView, so no views or listeners are created
        // for a refused type.
        super.onCreate(s); type = getIntent().getStringExtra("type"); if (type == null || !Permissions.hasDocument(this, type)) { finish(); return; } setContentView(R.layout.activity_doc_list);
        if (getSupportActionBar()!=null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); getSupportActionBar().setTitle(DocTypesActivity.title(type)); }
        store = new Store(this); swipe = findViewById(R.id.swipe); search=findViewById(R.id.search); statusFilter=findViewById(R.id.statusFilter); warehouseFilter=findViewById(R.id.warehouseFilter); dateFromBtn=findViewById(R.id.dateFrom); dateToBtn=findViewById(R.id.dateTo);
        RecyclerView list = findViewById(R.id.list); list.setLayoutManager(new LinearLayoutManager(this)); list.setAdapter(adapter = new DocAdapter());
        setupFilters();
        // The Sync callback may arrive off the main thread, so the UI work is posted with
        // runOnUiThread; the list reloads whether ok is true or false.
        swipe.setOnRefreshListener(() -> Sync.syncAll(this, (msg, ok) -> runOnUiThread(() -> { swipe.setRefreshing(false); Toast.makeText(this,msg,Toast.LENGTH_SHORT).show(); reload(); })));
        // Only the "kkm_receipt" and "kkm_return" types hide the create button; other types open
        // DocumentActivity with just the type and no docId.
        boolean kkm = "kkm_receipt".equals(type)||"kkm_return".equals(type); View btnCreate=findViewById(R.id.btnCreate); if(kkm) btnCreate.setVisibility(View.GONE); else btnCreate.setOnClickListener(v->{ Intent i=new Intent(this,DocumentActivity.class); i.putExtra("type",type); startActivity(i);});
        // The 1C request button stays visible only with the "doc_requests" menu permission.
        View btnFrom1c=findViewById(R.id.btnFrom1c); if(!Permissions.hasMenu(this,"doc_requests")) btnFrom1c.setVisibility(View.GONE); else btnFrom1c.setOnClickListener(v->{ Intent i=new Intent(this,DocRequestActivity.class); i.putExtra("type",type); startActivity(i);}); findViewById(R.id.btnCancel).setOnClickListener(v->finish());
    }

    private void setupFilters(){
        // labels and values are parallel arrays: spinner position i selects values[i], and
        // position 0 maps to "" so no status filter applies; change both arrays together.
        String[] labels={"Все статусы","черновик","в очереди","проведён","ошибка","отменён","согласование","проведён (1С)","не проведён (1С)"};
        String[] values={"","draft","queued","processed","error","cancelled","change_pending","posted","unposted"};
        // Any position outside the array falls back to "", so the status filter is cleared rather
        // than throwing.
        statusFilter.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); statusFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){statusValue=(pos>=0&&pos<values.length)?values[pos]:"";reload();} public void onNothingSelected(AdapterView<?> p){}});
        // Labels are offset by one because "Все склады" sits at position 0; the warehouse list is
        // read once here, so the spinner does not change until the activity is created again.
        List<Store.Warehouse> wh=store.warehouses(); List<String> wLabels=new ArrayList<>(); wLabels.add("Все склады"); for(Store.Warehouse w:wh) wLabels.add(w.name);
        // Spinner position p maps to wh.get(p-1); for example, position 2 picks wh.get(1).
        // Position 0 clears both the guid and the name.
        warehouseFilter.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,wLabels)); warehouseFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){if(pos<=0||pos-1>=wh.size()){warehouseGuid="";warehouseName="";} else {Store.Warehouse w=wh.get(pos-1);warehouseGuid=w.guid;warehouseName=w.name;} reload();} public void onNothingSelected(AdapterView<?> p){}});
        // Every text change runs a full reload with no delay between keystrokes.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){reload();}});
        // Reset clears the search and both spinners, which may fire their own listeners and
        // reloads, then zeroes both dates and reloads once more so the cleared dates take effect.
        dateFromBtn.setOnClickListener(v->pickDate(true)); dateToBtn.setOnClickListener(v->pickDate(false)); findViewById(R.id.resetFilters).setOnClickListener(v->{search.setText(""); statusFilter.setSelection(0); warehouseFilter.setSelection(0); fromMillis=0;toMillis=0;dateFromBtn.setText("С даты");dateToBtn.setText("По дату");reload();});
    }
    // "from" picks the start of the day, "to" the last millisecond of the day
    private void pickDate(boolean from){ Calendar c=Calendar.getInstance(); long seed=from?fromMillis:toMillis; if(seed>0) c.setTimeInMillis(seed); DatePickerDialog d=new DatePickerDialog(this,(picker,y,m,day)->{ Calendar sel=Calendar.getInstance(); sel.set(y,m,day,from?0:23,from?0:59,from?0:59); sel.set(Calendar.MILLISECOND, from?0:999); if(from){fromMillis=sel.getTimeInMillis(); dateFromBtn.setText(new SimpleDateFormat("dd.MM.yy",Locale.US).format(new Date(fromMillis)));} else {toMillis=sel.getTimeInMillis(); dateToBtn.setText(new SimpleDateFormat("dd.MM.yy",Locale.US).format(new Date(toMillis)));} reload();},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)); d.show(); }
    /**
     * The search text is read fresh on every call, while the other filters come from fields; the
     * null checks skip calls made before the adapter or search box exists.
     */
    private void reload(){ if(adapter!=null&&search!=null) adapter.setItems(store.documentsByTypeFiltered(type,search.getText().toString(),statusValue,warehouseGuid,warehouseName,fromMillis,toMillis,300)); }
    /**
     * The Up arrow closes this screen rather than navigating to a parent screen.
     */
    @Override public boolean onOptionsItemSelected(MenuItem i){ if(i.getItemId()==android.R.id.home){finish();return true;} return super.onOptionsItemSelected(i); }

    class DocAdapter extends RecyclerView.Adapter<DocAdapter.VH> {
        /**
         * setItems copies the rows into the adapter's own list, so later changes to the passed
         * list do not show until the next call; notifyDataSetChanged then redraws every row.
         */
        private final List<Store.Doc> items=new ArrayList<>(); void setItems(List<Store.Doc> d){items.clear(); items.addAll(d); notifyDataSetChanged();}
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p,int vt){return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_doc,p,false));}
        /**
         * A source of "1c" marks an external document; a null or empty number shows "(без
         * номера)", and a 1C document numbered A-17 gets the title "1С · A-17".
         */
        @Override public void onBindViewHolder(@NonNull VH h,int i){ Store.Doc d=items.get(i); boolean ext="1c".equals(d.source); String number=(d.number==null||d.number.isEmpty())?"(без номера)":d.number; h.title.setText(ext?"1С · "+number:number);
            // 1C rows add the source warehouse and date on the same line; local rows add the 1C
            // reference on a new line instead, and any error text always goes last.
            StringBuilder line=new StringBuilder(DocumentsActivity.statusTitle(d.status)); if(ext){ if(d.warehouseFrom!=null&&!d.warehouseFrom.isEmpty()) line.append("   ").append(d.warehouseFrom); String date=DocumentsActivity.date(d.docDate); if(!date.isEmpty()) line.append("   ").append(date);} else if(d.onec!=null&&!d.onec.isEmpty()) line.append("\n1С: ").append(d.onec); if(d.error!=null&&!d.error.isEmpty()) line.append("\n").append(d.error); h.status.setText(line.toString());
            // Deviations with an absolute value of 0.0001 or less count as none and show a gray
            // dash; larger ones show in red.
            h.fact.setText(DocumentsActivity.fmtQty(d.factSum)); boolean dev=Math.abs(d.deviationSum)>0.0001; h.deviation.setText(dev?DocumentsActivity.fmtQty(d.deviationSum):"—"); h.deviation.setTextColor(ContextCompat.getColor(DocListActivity.this,dev?R.color.red:R.color.gray));
            // 1C documents open OnecDocumentActivity; draft and cancelled documents open for
            // editing; processed and queued documents open with changeMode; any other status only
            // shows its title in a toast.
            h.itemView.setOnClickListener(v->{ if(ext){ Intent intent=new Intent(DocListActivity.this,OnecDocumentActivity.class); intent.putExtra("docId",d.id); startActivity(intent);} else if("draft".equals(d.status)||"cancelled".equals(d.status)){Intent intent=new Intent(DocListActivity.this,DocumentActivity.class); intent.putExtra("docId",d.id); startActivity(intent);} else if("processed".equals(d.status)||"queued".equals(d.status)){ Intent intent=new Intent(DocListActivity.this,DocumentActivity.class); intent.putExtra("docId",d.id); intent.putExtra("changeMode",true); startActivity(intent);} else Toast.makeText(DocListActivity.this,DocumentsActivity.statusTitle(d.status),Toast.LENGTH_SHORT).show(); });
        }
        @Override public int getItemCount(){return items.size();}
        /**
         * The holder looks up its four text views once, so binding a row only sets text and
         * colour.
         */
        class VH extends RecyclerView.ViewHolder{TextView title,status,fact,deviation;VH(View v){super(v);title=v.findViewById(R.id.title);status=v.findViewById(R.id.status);fact=v.findViewById(R.id.fact);deviation=v.findViewById(R.id.deviation);}}
    }
}
