package com.box.androidlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.box.androidlib.LocalAccount;

import java.io.IOException;

/**
 * Stand-in for the Box Android library v1 (no Box server here): the sign-in screen. It takes the
 * extra "API_KEY" and asks for a login and password of a local account (see LocalAccount); on
 * success it finishes with AUTH_RESULT_SUCCESS and the extra "AUTH_TOKEN". A missing API key or an
 * unreadable account folder finishes with AUTH_RESULT_FAIL; Back cancels. Views: android.R.id.text1
 * login, text2 password, button1 sign in, message the error line.
 */
public class BoxAuthentication extends Activity {

    public static final int AUTH_RESULT_SUCCESS = 1;
    public static final int AUTH_RESULT_FAIL = 2;

    private EditText login;
    private EditText password;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TextUtils.isEmpty(getIntent().getStringExtra("API_KEY"))) {
            setResult(AUTH_RESULT_FAIL);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);

        TextView title = new TextView(this);
        title.setText("Log in to Box");
        layout.addView(title);

        login = new EditText(this);
        login.setId(android.R.id.text1);
        login.setHint("Email");
        login.setSingleLine(true);
        layout.addView(login);

        password = new EditText(this);
        password.setId(android.R.id.text2);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(password);

        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Log in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(signIn);

        message = new TextView(this);
        message.setId(android.R.id.message);
        layout.addView(message);

        setContentView(layout);
    }

    private void signIn() {
        String token;
        try {
            token = LocalAccount.signIn(login.getText().toString().trim(), password.getText().toString());
        } catch (IOException e) {
            setResult(AUTH_RESULT_FAIL);
            finish();
            return;
        }

        if (token == null) {
            message.setText("Invalid login or password");
            return;
        }

        Intent data = new Intent();
        data.putExtra("AUTH_TOKEN", token);
        setResult(AUTH_RESULT_SUCCESS, data);
        finish();
    }
}
