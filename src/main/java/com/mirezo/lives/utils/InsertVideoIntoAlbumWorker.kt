package com.mirezo.lives.utils
