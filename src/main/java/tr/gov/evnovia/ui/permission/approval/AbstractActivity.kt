package tr.gov.evnovia.ui.permission.approval

import tr.gov.evnovia.base.BaseActivity

/**
 * Base of the leave approval list screen: it brings the BaseActivity helpers (view model loading
 * and errors, alerts, toasts).
 */
abstract class AbstractActivity : BaseActivity()
