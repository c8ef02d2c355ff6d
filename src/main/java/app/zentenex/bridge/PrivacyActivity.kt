/*
 * Shows a fixed, single-TextView screen explaining in Russian which workout data is written to
 * Health Connect, that nothing is read, and that revoking permissions leaves the app's diary
 * intact.
 */
package app.zentenex.bridge

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

// Экран с пояснением, какие данные приложение пишет в Health Connect.
class PrivacyActivity : Activity() {
  override fun onCreate(saved: Bundle?) {
    super.onCreate(saved)
    setContentView(TextView(this).apply {
      // These padding values are raw pixels, not dp.
      setPadding(48, 100, 48, 48)
      textSize = 18f
      text =
        "ZenteNex и Health Connect\n\n" +
        "При вашем разрешении приложение записывает время силовой тренировки, " +
        "доступные измерения пульса и оценку расхода энергии с часов. Чтение " +
        "данных Health Connect не запрашивается. Отозвать разрешения можно в " +
        "настройках Health Connect. Это не удалит записи из дневника ZenteNex."
    })
  }
}
