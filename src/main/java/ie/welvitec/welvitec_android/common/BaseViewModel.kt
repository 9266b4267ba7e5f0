/*
 * Base ViewModel that keeps the AppSettings handed to it for subclasses to read.
 */
package ie.welvitec.welvitec_android.common

import androidx.lifecycle.ViewModel
import ie.welvitec.welvitec_android.model.AppSettings

abstract class BaseViewModel(protected val appSettings: AppSettings) : ViewModel()
