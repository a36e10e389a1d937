package com.mirezo.library.utils
