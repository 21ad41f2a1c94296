// Stand-in for the camera scanner (a device, not rebuilt): a field for what the camera would
// have read and a confirm button. With extra "link" 1 it returns the text as extra "result";
// with "link" 0 it opens the member screen for the "tableId" extra with the text as "UserId".
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obmenia.newphone.main.BdMenberstoDesk_Activity;

public class CaptureActivity extends Activity {
    private EditText scanned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        scanned = new EditText(this);
        scanned.setHint("扫描内容");
        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(scanned.getText().toString());
            }
        });
        root.addView(scanned);
        root.addView(confirm);
        setContentView(root);
    }

    private void confirm(String text) {
        Intent from = getIntent();
        if (from.getIntExtra("link", 0) == 1) {
            setResult(RESULT_OK, new Intent().putExtra("result", text));
        } else {
            Intent member = new Intent(this, BdMenberstoDesk_Activity.class);
            member.putExtra("tableId", from.getStringExtra("tableId"));
            member.putExtra("UserId", text);
            startActivity(member);
        }
        finish();
    }
}
