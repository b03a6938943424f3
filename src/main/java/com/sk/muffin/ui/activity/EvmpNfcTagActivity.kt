/*
 * Runs an EVMPHceActivity screen with a close button and a three-minute countdown. onCreate sets
 * the window to full screen before super.onCreate, inflates the binding, then starts the timer.
 * The timer updates the remaining-time text and vibrates on every tick, and finishes the activity
 * when it runs out; onDestroy cancels it.
 */
package com.sk.muffin.ui.activity

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import com.sk.muffin.databinding.ActivityEvmpNfcTagBinding
import com.sk.muffin.ext.requestFullScreen
import com.sk.muffin.ext.setStatusBarLight
import com.fenlera.vezsdklib.activity.EVMPHceActivity
import java.util.concurrent.TimeUnit

class EvmpNfcTagActivity: EVMPHceActivity() {

    private var binding: ActivityEvmpNfcTagBinding? = null

    var vibrator : Vibrator? = null

    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        window.requestFullScreen()
        window.setStatusBarLight(true)
        super.onCreate(savedInstanceState)

        overridePendingTransition(0, 0)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        initView()
        // 180초 후 화면 종료
        startTimer()
    }

    private fun initView() {
        binding = ActivityEvmpNfcTagBinding.inflate(LayoutInflater.from(this), null, false)
        setContentView(binding?.root)

        // Close 버튼 클릭 리스너
        binding?.btnClose?.setOnClickListener {
            finish()
        }

    }

    private fun startTimer() {
        // Runs for 180000 ms, ticking every 1000 ms; with 125000 ms left, minutes is 2 and seconds
        // is 125 % 60 = 5, shown as "2:05".
        timer = object : CountDownTimer(180000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)

                // UI에 남은 시간 표시
                binding?.timer?.text = "${minutes}:${seconds.toString().padStart(2, '0')}"
                // Fires a 100 ms vibration on each tick, so about once a second for the whole
                // countdown.
                vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            }

            override fun onFinish() {
                // 시간 초과 시 호출될 함수
                finish()
            }
        }.start()
    }

    override fun onResume() {
        // Any exception thrown by the superclass resume is swallowed, and the same holds for pause
        // below.
        runCatching { super.onResume() }
    }

    override fun onPause() {
        runCatching { super.onPause() }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling stops further ticks and onFinish from running after the activity is
        // destroyed.
        timer?.cancel()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish, this removes the exit animation for the close button and for
        // the timeout alike.
        overridePendingTransition(0, 0)
    }
}
