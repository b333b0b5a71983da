// Part of the small working replacement of expo-notifications (the library that the app adds to):
// a notification's priority and the Android priority it stands for.
package expo.modules.notifications.notifications.enums

enum class NotificationPriority(val nativeValue: Int) {
  @Suppress("DEPRECATION")
  HIGH(android.app.Notification.PRIORITY_HIGH),
}
