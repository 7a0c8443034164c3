package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.ui.viewmodel.AutoSmsViewModel

@Composable
fun SubscriptionScreen(viewModel: AutoSmsViewModel, modifier: Modifier = Modifier) {
    val user by viewModel.currentUser.collectAsState()
    var activationCode by rememberSaveable { mutableStateOf("") }
    var redeemMessage by remember { mutableStateOf<String?>(null) }
    var couponCode by rememberSaveable { mutableStateOf("") }
    var couponMessage by remember { mutableStateOf<String?>(null) }

    ScreenColumn(modifier) {
        ScreenTitle("1-Yr Plan")

        SectionTitle("Your plan")
        InfoCard {
            val u = user
            if (u != null) Text("Account: ${u.email}")
            PlanStatusLines(u, viewModel.isUserPlanActive(u))
        }

        SectionTitle("Activation code")
        Text("Enter the activation code you received to activate or extend your plan.")
        TaggedField(activationCode, { activationCode = it }, "Activation code", "activation_code")
        TaggedButton("Redeem", "redeem") {
            viewModel.redeemActivationCode(activationCode) { _, msg -> redeemMessage = msg }
        }
        ResultText(redeemMessage)

        SectionTitle("Coupon")
        TaggedField(couponCode, { couponCode = it }, "Coupon code", "coupon_code")
        TaggedOutlinedButton("Validate coupon", "validate_coupon") {
            viewModel.validateCoupon(couponCode) { ok, discount, msg ->
                couponMessage = if (ok) "${msg ?: "Coupon is valid"} · Discount: $discount" else msg ?: "Invalid coupon"
            }
        }
        ResultText(couponMessage)
    }
}
