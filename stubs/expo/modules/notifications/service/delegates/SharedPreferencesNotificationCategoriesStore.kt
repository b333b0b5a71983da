// Part of the small working replacement of expo-notifications (the library that the app adds to):
// the store of notification categories that JavaScript saves. This app saves none from the code
// here, so the builder finds no category actions to add.
package expo.modules.notifications.service.delegates

import android.content.Context

class SharedPreferencesNotificationCategoriesStore(context: Context)
