/*
 * Returns a new, empty ChooseUriAdapter each time it is invoked.
 */
package com.mirezo.teletext.activity

import com.mirezo.teletext.adapter.ChooseUriAdapter

internal val chooseAdapterProvider:() -> ChooseUriAdapter = {
    ChooseUriAdapter()
}
